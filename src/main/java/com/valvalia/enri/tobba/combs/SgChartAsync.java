/*
 * Downloads a chart or search-result page on a background thread and scrapes song entries from its
 * HTML with plain substring searches. doInBackground picks the URL from the command in params[0],
 * loads the page and walks the table rows. Within each row, getRangeText locates the cells, and
 * parseSong and parseArtist fill SearchResultBean objects that are handed to publishProgress.
 * onProgressUpdate forwards each bean to the Listener on the UI thread, and onPostExecute reports
 * failure unless the result is 1. If parsing the first table layout throws, the catch block
 * retries with a second layout keyed on a cmtable table.
 */
package com.valvalia.enri.tobba.combs;

import android.os.AsyncTask;
import android.util.Log;

import com.valvalia.enri.tobba.combs.entity.SearchResultBean;
import com.valvalia.enri.tobba.combs.util.EscapeStringUtils;
import com.valvalia.enri.tobba.combs.util.NetUtils;
import com.valvalia.enri.tobba.combs.util.SiteTopHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SgChartAsync extends AsyncTask<String, Object, Integer>{
	/*
	 * 根据关键字检索。
	 * 根据歌曲页链接进行歌曲解析。
	 */
	public static final String CMD_KEYWORD = "1";
	public static final String CMD_URL = "2";
	
	/**
	 * Callbacks run on the UI thread through the AsyncTask hooks: begin before loading, one call
	 * per parsed song, then finish with failed true when the task returned anything but 1.
	 */
	public interface Listener{
		public void SST_OnBegin();
		public void SST_OnDataReady(SearchResultBean song);
		public void SST_OnFinished(boolean failed);
	}
	
	/**
	 * Index of the first-layout table marker in the page; the fallback block reassigns it to the
	 * index of the cmtable marker.
	 */
	int startPos;
	private Listener mListener = null;

	public SgChartAsync(Listener l){
		mListener = l;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		String urlPath = "";
		// Any command other than the two constants ends the task with 0, which the listener sees
		// as a failure.
		String cmd = params[0];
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
		}

		try {
			// If the marker is absent, indexOf gives -1 and substring(-1) throws, so control goes
			// to the catch block and its second layout.
			startPos = pageBuffer.indexOf("<table style=\"border-bottom: medium none;\"");
			String listBuffer = pageBuffer.substring(startPos);
			if (listBuffer == null) {
				return 0;
			}

			int startPos = 0;
			// tableBuffer is the text between the table start and <tbody>, and its length is used
			// as the offset for the first row search, past the header part.
			String tableBuffer = getRangeText(listBuffer,
					startPos, "<table style", "<tbody>");
			if (tableBuffer == null) {
				return 0;
			}

			startPos = tableBuffer.length();
			String rowBuffer = getRangeText(listBuffer,
					startPos, "<tr >", "</tr>");

			// 每行包含两首歌
			while(rowBuffer != null){
				int startCol = 0;
				
				SearchResultBean vBean1 = new SearchResultBean();
				SearchResultBean vBean2 = new SearchResultBean();
				
				row: {
					//第一列
					String colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					// Each column advance adds the content length to the tag characters consumed
					// around it: 3 for "<td" plus 5 for "</td>" gives 8. For example, "<td>x</td>"
					// at 0 yields ">x" and moves startCol to 10, just past the cell.
					startCol += colBuffer.length() + 8;

					//第二列
					colBuffer = getRangeText(rowBuffer, startCol,
							"<td class=\"songname\" width=\"45%\" height=\"30\">",
							"</td>");
					if (colBuffer == null) {
						break row;
					}
					// 50 is the 45-character songname start tag plus 5 for "</td>", the same
					// reasoning as the 8 above.
					startCol += colBuffer.length() + 50;// 歌曲名
					parseSong(colBuffer, vBean1);
					
					//第三列
					colBuffer = getRangeText(rowBuffer, startCol,
							"<td class=\"singger\"", "</td>");
					if (colBuffer == null) {
						break row;
					}
					// 24 is the 19-character singer start tag plus 5 for the closing tag.
					startCol += colBuffer.length() + 24;// 演唱
					parseArtist(colBuffer, vBean1);
					
					//第四列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第五列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第六列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第七列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					// The first song is published before the second half of the row is read, so a
					// row whose second half does not match still yields one song.
					publishProgress(vBean1);
					
					// 同一行的第二首歌
					
					//第一列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;

					//第二列
					colBuffer = getRangeText(rowBuffer, startCol,
							"<td class=\"songname\" width=\"45%\">",
							"</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 33;// 歌曲名
					parseSong(colBuffer, vBean2);
					
					//第三列
					colBuffer = getRangeText(rowBuffer, startCol,
							"<td class=\"singger\"", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 24;// 演唱
					parseArtist(colBuffer, vBean2);
					
					//第四列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第五列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第六列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					//第七列
					colBuffer = getRangeText(rowBuffer, startCol, "<td", "</td>");
					if (colBuffer == null) {
						break row;
					}
					startCol += colBuffer.length() + 8;
					
					publishProgress(vBean2);
				}
				
				// Finds this row's text again at or after the previous offset and moves past it,
				// so the next "<tr " search cannot match the same row. The loop ends when no
				// further complete row is found.
				startPos = listBuffer.indexOf(rowBuffer, startPos) + rowBuffer.length();
				rowBuffer = getRangeText(listBuffer,
						startPos, "<tr ", "</tr>");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("Music", "search...4 ");
			
			// Second layout: any exception above, including a missing first-layout marker, lands
			// here, and the page is cut from the cmtable table onward. Without that table the task
			// fails with 0.
			if(pageBuffer.contains("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"cmtable\"")){
				startPos = pageBuffer.indexOf("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"cmtable\"");
				pageBuffer = pageBuffer.substring(startPos);
				Log.e("tableBody", pageBuffer);
				if (pageBuffer == null) {
					return 0;
				}
			}else{
				return 0;
			}
			
			int offset = 0;
			// Rows of this layout begin with "<tr  onmouseover", with two spaces; finding none at
			// all is a failure.
			String rowBuffer = getRangeText(pageBuffer, offset,"<tr  onmouseover","</tr>");
			if(rowBuffer == null){
				return 0;
			}
			Log.e("rowText", rowBuffer);
			
			while(rowBuffer != null){				
				int start = 0;
				String colBuffer = "";
				SearchResultBean sb = new SearchResultBean();
				
				row: {
					// Every search in this row starts at 0 because each column is located by its
					// own width attribute rather than by position; the 30-wide cell only has to be
					// present.
					colBuffer = getRangeText(rowBuffer, start, "<td width=\"30\"", "</td>");
					if(colBuffer == null){
						break row;
					}
					
					colBuffer = getRangeText(rowBuffer, start, "<td width=\"153\" class=\"title\"", "</td>");
					if(colBuffer == null){
						break row;
					}
					parseSong(colBuffer, sb);
					
					colBuffer = getRangeText(rowBuffer, start, "<td width=\"89\"", "</td>");
					if(colBuffer == null){
						break row;
					}
					parseArtist(colBuffer, sb);
					publishProgress(sb);
				}
				
				// Same re-find-and-skip advance as the first layout; running out of rows here
				// returns 1, which counts as success.
				offset = pageBuffer.indexOf(rowBuffer, offset) + rowBuffer.length();
				Log.e("offset", offset+"");
				rowBuffer = getRangeText(pageBuffer, offset,"<tr  onmouseover","</tr>");
				if(rowBuffer == null){
					return 1;
				}
				Log.e("rowText2", rowBuffer);
			}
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
			mListener.SST_OnDataReady((SearchResultBean)values[0]);
			Log.e("Music", "search... update 1 ");
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(mListener != null){
			// A result of 0 from any early exit becomes failed == true.
			mListener.SST_OnFinished(result != 1);
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener makes any later onProgressUpdate call skip the callback.
		mListener = null;
	}
	
	private static void parseSearchResult(String pageBuffer) {
	}
	
	public static String getRangeText(String pageBuffer,
			String startFlag, String endFlag) {
		return getRangeText(pageBuffer, 0, startFlag, endFlag);
	}
	
	/**
	 * Returns the text strictly between the first startFlag at or after startPos and the next
	 * endFlag after it, or null if either is missing. For the input a t="X" b with flags t=" and
	 * ", the result is X.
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
	
	/**
	 * Returns false only when the attribute is missing. If GBK is unsupported or the value holds a
	 * stray '%', the raw value is kept and true is still returned.
	 */
	private static boolean parseSong(String colBuffer, SearchResultBean sb) {
		sb.mSong = getRangeText(colBuffer, "t=\"", "\"");
		if (sb.mSong == null) {
			return false;
		}

		try {
			sb.mSong = URLDecoder.decode(sb.mSong, "GBK");
			// Order matters: URL decoding first exposes the markup, the non-greedy pattern then
			// strips tags, and entities are unescaped last, so an encoded &lt;b&gt; survives as
			// text instead of being removed as a tag.
			sb.mSong = sb.mSong.replaceAll("\\<.*?>", "");
			sb.mSong = EscapeStringUtils.unescapeHtml(sb.mSong);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Log.e("Music", "parseSong " + sb.mSong);
		return true;
	}
	
	private static boolean parseArtist(String colBuffer, SearchResultBean sb) {
		// Artist names come from the title attribute and, unlike song titles, are trimmed.
		// doInBackground ignores the boolean result.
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
		Log.e("Music", "parseArtist " + sb.mArtist);
		return true;
	}
}
