/*
 * Keeps a single integer play state on the application object, which setIsPlay overwrites.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Application;

/**
 * The application object. Holds the streaming player's state: 1 after play, 2 after pause.
 */
public class AppValues extends Application {
	private int mIsPlay;

	public void setIsPlay(int isPlay) {
		mIsPlay = isPlay;
	}
}
