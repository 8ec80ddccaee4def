/*
 * A plain holder of six public string fields that callers fill and read directly, with no checks.
 */
package com.valvalia.enri.tobba.combs.entity;

/**
 * One song found on a result, chart or tag page. A field the page lacks stays null.
 */
public class SearchResultBean {
	public String mSong;
	public String mArtist;
	public String mAlbum;
	public String mAlbumURL;
	public String mSongURL;
	public String mLyricURL;
}
