/*
 * Gives the app's folder on external storage, built anew on each call from the current storage
 * root.
 */
package com.valvalia.enri.tobba.combs.entity;

import android.os.Environment;

import java.io.File;

/**
 * Fixed places of the app.
 */
public class Constants {
	/** The folder on the SD card for downloads and the stream's buffer files. */
	public static File getAppDir() {
		return new File(Environment.getExternalStorageDirectory(), "Music_Audio");
	}
}
