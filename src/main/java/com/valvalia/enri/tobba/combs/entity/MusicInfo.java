/*
 * Records, when the object is made, the wall-clock time in milliseconds that getUpdatetime later
 * reports.
 */
package com.valvalia.enri.tobba.combs.entity;

/**
 * One parsed result page, stamped with the time it was made.
 */
public class MusicInfo {
	private long mUpdatetime = System.currentTimeMillis();

	public long getUpdatetime() {
		return mUpdatetime;
	}
}
