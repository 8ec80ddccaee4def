/*
 * Loads a song search page in the background, scrapes each result row of the songlist table into a
 * SearchResultBean, then collects next and previous page links from the pager. doInBackground
 * reads each row cell by cell through parseSong, parseArtist, parseAlbum, parseDown and
 * parseLyricLink; a false from a required parser drops that row, and each complete bean is
 * published to the UI thread. A SearchPageLink is published last, but onProgressUpdate only logs
 * it and passes songs alone to the Listener. onPostExecute reports failure unless the result is 1,
 * and onCancelled clears the listener so no later callbacks reach it.
 */
package com.valvalia.enri.tobba.combs;

import android.os.AsyncTask;
import android.util.Log;

import com.valvalia.enri.tobba.combs.entity.SearchPageLink;
import com.valvalia.enri.tobba.combs.entity.SearchResultBean;
import com.valvalia.enri.tobba.combs.util.EscapeStringUtils;
import com.valvalia.enri.tobba.combs.util.NetUtils;
import com.valvalia.enri.tobba.combs.util.SiteTopHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SgTagAsync extends AsyncTask<String, Object, Integer>{
	/**
	 * params[0] selects how params[1] is read: as a search keyword turned into a URL, or as the
	 * URL itself.
	 */
	public static final String CMD_KEYWORD = "1";
	public static final String CMD_URL = "2";
	
	public interface Listener{
		public void SST_OnBegin();
		public void SST_OnDataReady(SearchResultBean song);
		public void SST_OnFinished(boolean failed);
	}
	
	private Listener mListener = null;

	public SgTagAsync(Listener l){
		mListener = l;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		String urlPath = "";
		String cmd = params[0];
		// Any other command fails the task with 0 before the page is loaded.
		if(cmd.equals(CMD_KEYWORD)){
			urlPath = SiteTopHelper.getSearchLink(params[1]);
			Log.e("Music", "search...1 "+urlPath);
		} else if(cmd.equals(CMD_URL)){
			urlPath = params[1];
			Log.e("Music", "search...2 "+urlPath);
		} else {
			return 0;
		}
		
		Log.e("Music", "search...3 ");
		String pageBuffer = NetUtils.loadStringAsPCZH(urlPath);

		if (pageBuffer == null) {
			return 0;
		} else {
			Log.e("Music", "search...4 ");
			
			// Only text inside the first songlist table is searched, so other tables on the page
			// cannot be mistaken for result rows.
			String tableBuffer = getRangeText(pageBuffer, "<table id=\"songlist\"", "</table>");
			if (tableBuffer == null) {
				return 0;
			}
			
			int offset = 0;
			// The header row is recognised by its <th cell; a table without one fails the task.
			String rowBuffer = getRangeText(tableBuffer, offset,"<th","</tr>");
			if(rowBuffer == null){
				return 0;
			}
			// 跳过表头行
			
			offset = rowBuffer.length();
			// offset was set to the header text length, so this first <tr search starts past the
			// header content.
			rowBuffer = getRangeText(tableBuffer, offset,"<tr","</tr>");
			while(rowBuffer != null){				
				int start = 0;
				String colBuffer = "";
				SearchResultBean sb = new SearchResultBean();
				Log.e("Music", "row : "+rowBuffer);
				
				row: {
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					if(colBuffer == null){
						break row;
					}
					// 8 is "<td" plus "</td>", so start ends just after a cell that begins exactly
					// at start. The first cell's content is not used.
					start += colBuffer.length() + 8;//跳过第一列
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("Music", "songname : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;
					// The title and the listen URL from onClick must both parse, otherwise the row
					// is skipped without publishing.
					if (parseSong(colBuffer, sb) == false) {
						break row;
					}
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;
					if (parseArtist(colBuffer, sb) == false) {
						break row;
					}
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("Music", "album : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;
					if (parseAlbum(colBuffer, sb) == false) {
						break row;
					}
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("Music", "pre : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;//试听链接...
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("MusicZilla", "fav : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;//加入收藏夹...
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("Music", "conn : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;
					// 下载链接在整行中查找
					if (parseDown(rowBuffer, sb) == false) {
						break row;
					}
					
					colBuffer = getRangeText(rowBuffer, start, "<td", "</td>");
					Log.e("Music", "lyric : "+colBuffer);
					if(colBuffer == null){
						break row;
					}
					start += colBuffer.length() + 8;
					// The lyric link is optional, so its result is ignored and the bean is
					// published either way.
					parseLyricLink(colBuffer, sb);
					publishProgress(sb);
				}
				
				// Re-finds this row from the current offset and skips past it, so the next <tr
				// search moves forward; the loop stops when no complete row remains.
				offset = tableBuffer.indexOf(rowBuffer, offset) + rowBuffer.length();
				rowBuffer = getRangeText(tableBuffer, offset,"<tr","</tr>");
			}
			
			// If the pager div is missing, an empty SearchPageLink is still published after the
			// songs.
			pageBuffer = getRangeText(pageBuffer, "<div class=\"p\"","</div>");
			SearchPageLink sp = new SearchPageLink();
			if(pageBuffer != null){
				sp.mNextLink = parseNextPageLink(pageBuffer);
				sp.mPrevLink = parsePrevPageLink(pageBuffer);
			}
			publishProgress(sp);
		}

		return 1;
	}
	
	@Override
	protected void onPreExecute() {
		if(mListener != null){
			mListener.SST_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		if(mListener != null){
			// Beans go to the listener; page links are only logged here.
			if(SearchResultBean.class.isInstance(values[0])){
				mListener.SST_OnDataReady((SearchResultBean)values[0]);
				Log.e("Music", "search... update 1 ");
			} else if(SearchPageLink.class.isInstance(values[0])){
				Log.e("Music", "search... update 2 ");
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(mListener != null){
			// Any early return of 0 becomes failed == true.
			mListener.SST_OnFinished(result != 1);
		}
	}

	@Override
	protected void onCancelled() {
		mListener = null;
	}
	
	private static void parseSearchResult(String pageBuffer) {
	}

	public static String getRangeText(String pageBuffer,
			String startFlag, String endFlag) {
		return getRangeText(pageBuffer, 0, startFlag, endFlag);
	}
	
	/**
	 * Null when startFlag is absent after startPos or no endFlag follows it; otherwise the
	 * substring between the end of startFlag and the start of endFlag, with both flags excluded.
	 */
	public static String getRangeText(String pageBuffer, int startPos,
			String startFlag, String endFlag) {

		int pos1 = pageBuffer.indexOf(startFlag, startPos);
		if (pos1 < 0) {
			return null;
		}
		pos1 += startFlag.length(); // 得到flag1的末尾位置

		int pos2 = pageBuffer.indexOf(endFlag, pos1);// 得到flag2的头位置
		if (pos2 < 0) {
			return null;
		}

		return pageBuffer.substring(pos1, pos2);
	}
	
	private static boolean parseSong(String colBuffer, SearchResultBean sb) {
		sb.mSong = getRangeText(colBuffer, "title=\"", "\"");
		if (sb.mSong == null) {
			return false;
		}
		
		// The argument of the o2 call in onClick becomes a query string. An unsupported GBK
		// charset drops the row, while decode errors in the title below are only logged and the
		// raw title is kept.
		sb.mSongURL = getRangeText(colBuffer, "onClick=\"o2('","');");
		if (sb.mSongURL == null) {
			return false;
		}
		
		try {
			sb.mSongURL = URLDecoder.decode(sb.mSongURL, "GBK");
		}catch (UnsupportedEncodingException e) {
			return false;
		}
		// The decoded query is appended to a fixed listen-page prefix.
		sb.mSongURL = "http://ting.mbox.sogou.com/listenV2.jsp?"+sb.mSongURL;

		try {
			sb.mSong = URLDecoder.decode(sb.mSong, "GBK");
			// Tags are stripped before entities are unescaped, so encoded angle brackets stay as
			// text.
			sb.mSong = sb.mSong.replaceAll("\\<.*?>", "");
			sb.mSong = EscapeStringUtils.unescapeHtml(sb.mSong);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private static boolean parseArtist(String colBuffer, SearchResultBean sb) {
		sb.mArtist = getRangeText(colBuffer, "title=\"", "\"");
		if (sb.mArtist == null) {
			return false;
		}

		try {
			sb.mArtist = URLDecoder.decode(sb.mArtist, "GBK");
			sb.mArtist = sb.mArtist.trim();
			sb.mArtist = sb.mArtist.replaceAll("\\<.*?>", "");
			sb.mArtist = EscapeStringUtils.unescapeHtml(sb.mArtist);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private static boolean parseAlbum(String colBuffer, SearchResultBean sb) {
		// Both title and href are required; the href is stored as found, without decoding or a
		// host prefix.
		sb.mAlbum = getRangeText(colBuffer, "title=\"", "\"");
		if (sb.mAlbum == null) {
			return false;
		}

		sb.mAlbumURL = getRangeText(colBuffer, "href=\"", "\"");
		if (sb.mAlbumURL == null) {
			return false;
		}

		try {
			sb.mAlbum = URLDecoder.decode(sb.mAlbum, "GBK");
			sb.mAlbum = sb.mAlbum.trim();
			sb.mAlbum = sb.mAlbum.replaceAll("\\<.*?>", "");
			sb.mAlbum = EscapeStringUtils.unescapeHtml(sb.mAlbum);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private static boolean parseDown(String rowBuffer, SearchResultBean sb) {
		// Takes the first argument of the first window.open call in the row, up to the ','
		// separator, URL-decodes it and prefixes the site host. An unsupported charset keeps the
		// raw path.
		sb.mSongURL = getRangeText(rowBuffer, "window.open('","','");
		if (sb.mSongURL == null) {
			return false;
		}
		
		try {
			sb.mSongURL = URLDecoder.decode(sb.mSongURL, "GBK");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.mSongURL = "http://mp3.sogou.com"+sb.mSongURL;
		return true;
	}
	
	private static boolean parseLyricLink(String colBuffer, SearchResultBean sb) {
		// First takes the inner text of the first anchor in the cell, then its href. A missing
		// anchor or href leaves mLyricURL null and still returns true.
		sb.mLyricURL = getRangeText(colBuffer, "<a","</a>");
		if (sb.mLyricURL == null) {
			//歌词可以没有
			return true;
		}
		
		sb.mLyricURL = getRangeText(sb.mLyricURL, "href=\"","\"");
		if (sb.mLyricURL == null) {
			//歌词可以没有
			return true;
		}
		
		sb.mLyricURL = "http://mp3.sogou.com"+sb.mLyricURL;
		return true;
	}

	private static String parseNextPageLink(String pagerBuffer) {
		
		// Uses the last next-page marker, then the nearest href= before it, and reads the unquoted
		// value up to the next space. For href=?p=2 class=music_page_down, the value ?p=2 is
		// appended to the search-page prefix.
		int lastpos = pagerBuffer.lastIndexOf("music_page_down");
		if(lastpos == -1){
			return null;
		}
		
		String flag = "href=";
		int linkpos = pagerBuffer.lastIndexOf(flag, lastpos);
		if(linkpos == -1){
			return null;
		}
		
		int endpos = pagerBuffer.indexOf(" ", linkpos+flag.length());
		if(endpos == -1){
			return null;
		}
		
		String retval = pagerBuffer.substring(linkpos+flag.length(),endpos);
		if(retval.length() <= 0){
			return null;
		}
		retval = "http://mp3.sogou.com/music.so"+retval;
		
		return retval;
	}
	
	private static String parsePrevPageLink(String pagerBuffer) {
		
		// Uses the first previous-page label and the nearest href= before it, but ends the value
		// at the next > instead of a space; an empty value gives null.
		int lastpos = pagerBuffer.indexOf("上一页");
		if(lastpos == -1){
			return null;
		}
		
		String flag = "href=";
		int linkpos = pagerBuffer.lastIndexOf(flag, lastpos);
		if(linkpos == -1){
			return null;
		}
		
		int endpos = pagerBuffer.indexOf(">", linkpos+flag.length());
		if(endpos == -1){
			return null;
		}
		
		String retval = pagerBuffer.substring(linkpos+flag.length(),endpos);
		if(retval.length() <= 0){
			return null;
		}
		retval = "http://mp3.sogou.com/music.so"+retval;
		
		return retval;
	}
}
