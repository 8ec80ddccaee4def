/*
 * Shows one page of song search results, lets the user page through them, and offers play,
 * download-queue and share actions for a tapped song. startSearch launches it with the keywords,
 * and onCreate starts a PageTask. PageTask runs loadMusic and parserMusic off the UI thread, which
 * fetch the results page, pull song rows out of its HTML tables, and fill the mapList field.
 * onPostExecute then binds mapList to a new SearchListAdapter. The static title, artist, album,
 * size and musicUrl fields are shared state: parsing writes them row by row, a list click
 * overwrites them with the chosen song, and the dialog buttons read them when pressed.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.adapter.SearchListAdapter;
import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.download.DownloadQueue;
import com.valvalia.enri.tobba.combs.download.DownloadService;
import com.valvalia.enri.tobba.combs.entity.MusicInfo;
import com.valvalia.enri.tobba.combs.entity.SplitString;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class SearchResultActivity extends Activity implements NodeFilter {

	private static final String TAG = "EEEEEE";
	public static String artist;
	static String title;
	static String album;
	static String size;
	static String musicUrl;
	int pageNumber;
	String keyWords;
	private ListView listView;
	private View loadMoreView;
	private SearchListAdapter adapter;
	private MusicInfo musicinfo;
	/**
	 * Twelve hours in milliseconds (43200000 / 3600000 = 12), used as the age limit in loadMusic's
	 * cache check.
	 */
	private static long TIME = 43200000L;
	/**
	 * The public static lists data and data2 are shared by every instance of the activity.
	 */
	public static List<String> data = new ArrayList<String>();
	public static List<String> data2 = new ArrayList<String>();
	/**
	 * Rows of the current page, one map per song with keys musicUrl, title, artists, album and
	 * size. parserMusic replaces this list on each load, and both the adapter and the item click
	 * handler index into it.
	 */
	private List<Map<String, Object>> mapList;
	private int visibleLastIndex = 0;
	private int datasize = 100;
	private TextView pageNo;
	private Notification notification = null;
	private NotificationManager manager = null;
	private int _progress = 0;
	private Thread thread = null;
	private boolean isStop = false;
	private boolean binded;
	int filsize;
	int itemid;
	int length;
	String urlpath;
	String urlpath2;

	private static final String P_SEARCH = "kw";
	private TextView text;
	String kwTo;

	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int arg1 = msg.arg1;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
		preButton = (ImageButton) loadMoreView.findViewById(R.id.preButton);
		nextButton = (ImageButton) loadMoreView.findViewById(R.id.nextButton);
		Footbar    = (LinearLayout)loadMoreView.findViewById(R.id.FooterBar);

		listView = (ListView) findViewById(R.id.listResult);
		listView.addFooterView(loadMoreView);

		pageNo =   (TextView)loadMoreView.findViewById(R.id.PageNo);
		pageNo.setText("1");
		
		// Ads Show
		AdsView.createAdWhirl(SearchResultActivity.this);
		Intent intent = getIntent();
 		// Throws if the intent carries no extras, so launch this screen through startSearch, which
 		// always puts the kw extra.
 		keyWords = intent.getExtras().getString(P_SEARCH);
		pageNumber = 1;
		// The keywords are concatenated into the query without URL encoding, exactly as getURL
		// builds later pages.
		urlpath  = "http://cgi.music.soso.com/fcgi-bin/m.q?w="+keyWords+"&p="+pageNumber;
		Log.e(TAG, urlpath);
		// Constructing a PageTask shows its progress dialog at once, so it must be created on the
		// UI thread.
		task = new PageTask(this);
		task.execute(urlpath);
		
		// Hide the previous-page button on the first page
		if (pageNumber == 1) {
			preButton.setVisibility(View.GONE);
			
		}
		
		preButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The page number changes before the request is built. The button is shown only
				// when onPostExecute finds pageNumber other than 1, which keeps the number from
				// going below 1 through the UI.
				pageNumber--;
				String path =getURL(keyWords,pageNumber);
				if (path!= null) {
					if (mapList != null) {
						// Empties the visible list while the new page loads. parserMusic then
						// swaps in a fresh list, so the old adapter keeps the emptied one.
						mapList.clear();
						adapter.notifyDataSetChanged();
					}
					if(task != null){
						// Stops any load still running so a stale page cannot finish after this
						// one. A cancelled task closes its dialog in onCancelled instead of
						// binding results.
						task.cancel(true);
					}
					task = new PageTask(SearchResultActivity.this);
					task.execute(getURL(keyWords,pageNumber));
					pageNo.setText(""+pageNumber);
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageNumber++;
				String Path=getURL(keyWords,pageNumber);
				if (Path!=null) {
					if (mapList != null) {
						mapList.clear();
						adapter.notifyDataSetChanged();
					}
					if(task != null){
						task.cancel(true);
					}
					task = new PageTask(SearchResultActivity.this);
					task.execute(getURL(keyWords,pageNumber));
					pageNo.setText(""+pageNumber);
				}
			}
		});
	}
	
	/**
	 * Loads one page of search results in the background.
	 * */
	class PageTask extends AsyncTask<String, Integer, List<Map<String, Object>>> {

		/**
		 * The spinner is created and shown in the constructor and closed in either onPostExecute
		 * or onCancelled.
		 */
		ProgressDialog pdialog;
		public PageTask(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setMessage("Loading......");
			pdialog.setMax(100);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.show();
		}        

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			try {
					// Exceptions are only printed, so a failed load still reaches onPostExecute
					// with whatever mapList currently holds, possibly null.
					loadMusic(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mapList;

		}

		@Override
		protected void onCancelled() {
			pdialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {

			if (pageNumber == 1) {
				preButton.setVisibility(View.GONE);
				
			}
			else{
			preButton.setVisibility(View.VISIBLE);
			}
			pageNo.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			Footbar.setBackgroundResource(R.drawable.first_title);
			
			// The adapter is rebuilt from the mapList field on every page rather than from result.
			pdialog.cancel();
			// pageNumber is passed along with the rows so the adapter knows which page it is
			// showing.
			adapter = new SearchListAdapter(SearchResultActivity.this, mapList,pageNumber);
			listView.setAdapter(adapter);			
			listView.setOnItemClickListener(new ListItemClickListener());
			
		}

		/**
		 * Paging controls are hidden while loading and restored in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {

			pageNo.setVisibility(TextView.GONE);
			preButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			Footbar.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			pdialog.setProgress(values[0]);
		}
	}
	private ImageButton preButton;
	private ImageButton nextButton;
	private LinearLayout  Footbar;
	

 public  String getURL(String keyWords,int pageNumber){


		// Builds the same query URL as onCreate. The result is never null, so the null checks in
		// the paging handlers always pass.
		String urlpath = "http://cgi.music.soso.com/fcgi-bin/m.q?w="+keyWords+"&p="+pageNumber;
		return urlpath;
		
	}
 
	@Override
	protected void onPause() {
		isStop = false;
		super.onPause();
	}

	/**
	 * Fills mapList through parserMusic and returns the MusicInfo it creates. PageTask ignores the
	 * returned value and reads mapList instead.
	 */
	private MusicInfo loadMusic(String url) throws Exception {

		// The map is created on each call, so the lookup below finds nothing and parserMusic runs
		// on every load.
		Map<String, Object> mcache = new HashMap<String, Object>();
		
		musicinfo = (MusicInfo) mcache.get("musicCache");
		long currentTime = System.currentTimeMillis();
		if (musicinfo != null && currentTime < (musicinfo.getUpdatetime() + TIME)) {
			mcache.remove("musicCache");
			musicinfo = null;
		}
		if (musicinfo == null) {
			synchronized (mcache) {
				musicinfo = parserMusic(url);
				mcache.put("musicCache", musicinfo);
			}
		}
		return musicinfo;
	}

	String mLongTailKey = "";
	/**
	 * First downloads the page as GB2312 text and extracts LongTailKey from it. It then parses
	 * every table and turns each row with at least 11 cells into a song map in a new mapList.
	 */
	private MusicInfo parserMusic(String url) throws Exception {
		String httpresponse = null;
		try {
			
			HttpURLConnection urlConn;
			urlConn = (HttpURLConnection) (new URL(url)).openConnection();
			// The request sends a fixed User-Agent header. The 5000 ms limit applies only to
			// connecting, not to reading.
			urlConn.setRequestProperty("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
			urlConn.setConnectTimeout(5000);
			urlConn.connect();
			InputStream stream = urlConn.getInputStream(); 
			StringBuilder builder = new StringBuilder();
			char[] buff = new char[1024*4];
			InputStreamReader is = new InputStreamReader(stream, "gb2312");
			int len = 0;
			while((len = is.read(buff, 0, buff.length)) > 0)
			{
				builder.append(buff, 0, len);
			}
			is.close();
			urlConn.disconnect();
			httpresponse = builder.toString();
			
			// Captures the text between the first quote after 'var LongTailKey = ' and the last
			// quote on that line, since '.' does not cross newlines and the group is greedy. If
			// there is no match, mLongTailKey keeps its value from the previous load.
			Pattern pattern_1 = Pattern.compile("var LongTailKey = \"(.*)\"");
			Matcher matcher_1 = pattern_1.matcher(httpresponse);
			if (matcher_1.find()) {
				mLongTailKey = matcher_1.group(1);
			}
			Log.e("Music AAA", "musicUrl Tail: "+mLongTailKey);
			
		} catch (Exception e) {

		}
		
		MusicInfo musicInfo = new MusicInfo();// CREAT MUSICINFO;
		mapList = new ArrayList<Map<String, Object>>(); 

		// parser music string
		Parser myParser = new Parser(httpresponse);
		myParser.setEncoding("GBK");
		NodeFilter tableFilter = new NodeClassFilter(TableTag.class);
		OrFilter lastFilter = new OrFilter();
		// An OrFilter with a single predicate, so only table tags are collected.
		lastFilter.setPredicates(new NodeFilter[] { tableFilter });
		NodeList nodeList;
		
		try {
			nodeList = myParser.parse(lastFilter);
		/* get all record row */
		for (int i = 0; i < nodeList.size(); i++) {
			if (!(nodeList.elementAt(i) instanceof TableTag))
				continue;
			TableTag tt = (TableTag) nodeList.elementAt(i);
		
			TableRow[] rows = tt.getRows();
			// Starts at 1, so the first row of every table is never turned into a song.
			for (int j = 1; j < rows.length; j++) {
				TableRow tr = rows[j];
				
				System.out.println(tr.getAttribute("index"));
				// Columns 0 to 3 and 10 are read, so a row needs at least 11 cells. A shorter row
				// is skipped.
				TableColumn[] td = tr.getColumns();
				// each row yields a single entry
				if (td.length > 10) {
				
					musicUrl = td[0].toPlainTextString();
				
					title    = td[1].toPlainTextString();
					artist   = td[2].toPlainTextString();
					album    = td[3].toPlainTextString();
					size     = td[10].toPlainTextString();
					
					// The album is replaced by a placeholder only when URL encoding leaves the
					// artist the same length but changes the album's length. For example, an ASCII
					// artist with a non-ASCII album gets the placeholder.
					if (artist.length() == URLEncoder.encode(artist).length()
							&& album.length() != URLEncoder.encode(album).length()) {
						album = "unkown album";
					}
					
					
					// Removes a fixed marker substring from the title wherever it appears.
					if (title.contains("推荐")) {
						title = title.replace("推荐", "");
					}
					// cut the usless string
					if (title.contains("(")) {
						// Cuts at the first ASCII '(' when there is one. For example, 'Song
						// (Live)' becomes 'Song ' with the trailing space kept. Otherwise the
						// title is cut at the first full-width parenthesis.
						int index_a = title.indexOf("(");
						title = title.substring(0, index_a);
					} else {
						if (title.contains(" (")) {
							int index_a = title.indexOf(" (");
							title = title.substring(0, index_a);
						} else {
							if (title.contains(" （")) {
								int index_a = title.indexOf(" （");
								title = title.substring(0, index_a);
							} else {
								if (title.contains("（")) {
									int index_a = title.indexOf("（");
									title = title.substring(0, index_a);
								}
							}
						}
					}
					// A new map is made for each row. Every row adds its own entry, and the static
					// fields end up holding the last row parsed.
					mMusic = new HashMap<String, Object>();
					mMusic.put("musicUrl", musicUrl);
					mMusic.put("title", title);
					mMusic.put("artists", artist);
					mMusic.put("album", album);
					mMusic.put("size", size);

					/* keep only the http part of the first url */
					int httpStartPos;
					// Only the first ';'-separated segment of the link cell is examined. Other
					// segments are dropped.
					String[] newMusicUrl = SplitString.split(musicUrl,";");
					int index =0;
					if (newMusicUrl[index].endsWith(".mp3")) {
						Log.e("Music Parse----", "!!!!!!!!!!!!!!!  MP3");

						httpStartPos = newMusicUrl[index].indexOf("http://");
						if (httpStartPos > 0) {
							musicUrl = newMusicUrl[index].substring(httpStartPos);
							
							if (musicUrl.indexOf("music.qzone.qq.com") >0) {
								// qzone links need the LongTailKey appended
								Pattern pattern_socket = Pattern.compile("http://.*?.music.qzone.qq.com/[1-9]/.*?.mp3");
								Matcher matcher_socket = pattern_socket.matcher(musicUrl);
								if (matcher_socket.find()) {
									// The suffix is added only when the host pattern matches. For
									// example, '.../3/x.mp3' becomes
									// '.../3/x.mp3?t=KEY&fromtag=10', where KEY is mLongTailKey.
									musicUrl = musicUrl+"?t="+mLongTailKey+"&fromtag=10";
								}
							}
							mMusic.put("musicUrl", musicUrl);
						}
						
					} else if (newMusicUrl[index].endsWith(".wma")) {
						
						httpStartPos = newMusicUrl[index].indexOf("http://");
						if (httpStartPos > 0) {
							musicUrl = newMusicUrl[index].substring(httpStartPos);
							
							if (musicUrl.indexOf("qqmusic.qq.com") >0) {
								// Cut qqmusic.qq.com download url  
								Log.e("Music Parse----","musicUrl re cut 2 !!!" );
								Pattern pattern = Pattern.compile("http://stream(\\d{1,2}).qqmusic.qq.com/(\\d{1})(\\d{1})(\\d+).wma");
								Matcher matcher = pattern.matcher(musicUrl);
								if (matcher.find()) {
									// Rewrites a .wma stream link into an .mp3 one on a server
									// numbered 10 higher. For example, stream3 with path 1234567
									// gives stream13 and '30' + '34567', so 3034567.mp3. Path
									// 2134567 instead swaps its first two digits and gives
									// 1234567.mp3.
									int urlnum1 = 10+ Integer.parseInt(matcher.group(1));
									if (matcher.group(2).equals("1") && matcher.group(3).equals("2")) { 
										musicUrl = "http://stream"+urlnum1+".qqmusic.qq.com/30"+matcher.group(4)+".mp3";
									}else
										musicUrl = "http://stream"+urlnum1+".qqmusic.qq.com/"+matcher.group(3)+matcher.group(2)+matcher.group(4)+".mp3";
										Log.e("Music Parse----","musicUrl musicUrl ------------->   " +musicUrl);
								}
							}
							mMusic.put("musicUrl", musicUrl);
						}
					}
					 System.out.println("indexxxxxxxx:"+index+"\n");
		             System.out.print(newMusicUrl[index]+"\n");
					System.out.println("<td>" + mMusic);

					// A row is added even when its link is neither .mp3 nor .wma, in which case
					// the unmodified cell text is kept.
					mapList.add(mMusic);
				Log.e("<title>", "" + title);
					System.out.println("<mapList>" + mapList);
					}
				}
			}
			Log.e("<title>", "" + title);

		} catch (ParserException e) {
		e.printStackTrace();	
	}
		// The returned MusicInfo is always a new, empty object. The parsed rows live only in
		// mapList.
		return musicInfo;	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an in-flight load so it does not bind results to a destroyed activity.
		if(task != null){
			task.cancel(true);
		}
	}

 static String index;
 //照准ListView中的列表被单击之后调用的方法
 class ListItemClickListener implements AdapterView.OnItemClickListener
 {
  public void onItemClick(
    AdapterView<?> parent,
    View view, //被单击的列表项
    int position, //列表项编号,即其位置,基于0
    long id) //列表项ID
  {
   // The paging footer row follows the songs and has no song of its own.
   if (position >= mapList.size()) {
    return;
   }
	  View layout = getLayoutInflater().inflate(R.layout.search_dialog, null);
		// The dialog ignores the back key, but tapping outside closes it because of the call at
		// the end of this method.
		final Dialog alert = new Dialog(SearchResultActivity.this, R.style.dialog);
		alert.setCancelable(false);
		alert.setContentView(layout);
		alert.show();
		title_search = (TextView) layout.findViewById(R.id.title_search);
		// Copies the chosen row into the shared static fields, which the three buttons read when
		// pressed.
		title = mapList.get(position).get("title").toString();
		artist = mapList.get(position).get("artists").toString();
		album = mapList.get(position).get("album").toString();
		size = mapList.get(position).get("size").toString();
		musicUrl = mapList.get(position).get("musicUrl").toString();
		title_search.setText(title);	
		
    Button button1 = (Button) layout.findViewById(R.id.button1);
    Button button2 = (Button) layout.findViewById(R.id.button2);
    Button button3 = (Button) layout.findViewById(R.id.button3);
    Button button = (Button) layout.findViewById(R.id.button4);             
    button1.setText("Play now");          
    button2.setText("Download");          
    button3.setText("Share");   

    button1.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
	    // Hands the selected stream and its labels to NetStreamStarterActivity for playback.
	    if (musicUrl!= null) {
			SearchResultActivity.this.getIntent().getExtras();
			NetStreamStarterActivity.startActivity(SearchResultActivity.this, musicUrl, title, artist, album);
			Log.e("title", ""+title);
			Log.e("Music AAA", "1---------musicUrl : "+musicUrl);
			alert.dismiss();
		}
			
		}
	});
	
       button2.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {
			SearchResultActivity.this.getIntent().getExtras();
			String ssongTitle  = title;
			String ssongArtist = artist;
			String ssongAlbum  = album;
			String ssize       = size;
			try {
				// Decodes each label as GB2312 URL-encoding, which also turns '+' into spaces. If
				// decoding fails partway, the labels not yet decoded keep their raw text.
				ssongTitle = URLDecoder.decode(ssongTitle, "gb2312").toString();
				ssongArtist = URLDecoder.decode(ssongArtist, "gb2312").toString();
				ssongAlbum = URLDecoder.decode(ssongAlbum, "gb2312").toString();
			} catch (UnsupportedEncodingException e) {
			} catch (Exception ex) {
			}
		     
		Log.e("title", ""+ssongTitle);
		Log.e("songArtist", ""+ssongArtist);
		Log.e("DownloadQueue.CONTENT_URI", ""+DownloadQueue.CONTENT_URI);
		ContentValues values = new ContentValues();
		values.put("title",	ssongTitle);
		values.put("artist",ssongArtist);
		values.put("album", ssongAlbum);
		// Queues the song by inserting a row into the download queue content provider, with
		// control 0 and a fixed audio/mp3 type, whatever the link's extension. The hint combines
		// title and artist, for example 'Song-Singer'.
		values.put("control", 0);
		values.put("uri", musicUrl);
		values.put("mimetype", "audio/mp3");
		values.put("hint", ssongTitle+ "-" + ssongArtist);
		Log.e("values", ""+values);
		Log.e("Music AAA", "2---------musicUrl : "+musicUrl);
		
		// A non-null URI from insert means the row was stored. A null result shows the database
		// error toast.
		if (getContentResolver().insert(DownloadQueue.CONTENT_URI,values) != null) {
			Toast.makeText(SearchResultActivity.this, "["	+ ssongTitle + "]"+ getString(R.string.INFO_DOWNLOAD_STARTED),	Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(SearchResultActivity.this,R.string.ERR_DATABASE_FAILURE, Toast.LENGTH_LONG).show();
		}
		alert.dismiss();
		}          		
	});
		
    button3.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
    		shareSongs();
    		alert.dismiss();
    	}
	});		
	alert.setCanceledOnTouchOutside(true);
	return;
  }
}
	private void downlaodSong() {
		 							
		// Starts DownloadService with the shared musicUrl, title and artist as extras.
		Intent service = new Intent(this, DownloadService.class);
		service.putExtra("musicUrl", musicUrl);
		service.putExtra("title", title);
		service.putExtra("artist", artist);
		startService(service);
		
	}

	private void shareSongs() {
		// Builds a plain-text share message from the shared title and musicUrl, then lets the user
		// choose the target app.
		Intent intent = new Intent( Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				"A Wonderful song from your friend");
		intent.putExtra(
								Intent.EXTRA_TEXT,
								"Hi,dear ,I am enjoying a wonderful song:" +title
										+ " from MP3 Music Download Free, she provides you millions of high-quality songs. You can either enjoy them online or get free downloads!\n"
										+ title
										+ " " + "\n Download Link:\n"
										+ musicUrl+" \nMP3 Music Download v2 Link: https://market.android.com/details?id=com.mmDownload.UI");
		startActivity(Intent.createChooser(intent, this.getTitle()));
	}

	/**
	 * The supported way to open this screen: it puts the keywords under the kw key that onCreate
	 * reads.
	 */
	public static void startSearch(Context ctx, String keywords) {
			Intent intent = new Intent(ctx, SearchResultActivity.class);
			intent.putExtra(P_SEARCH, keywords);
			ctx.startActivity(intent);
	}
	@Override
	public boolean accept(Node node) {
		// Rejects every node, so using the activity itself as a parser filter would match nothing.
		return false;
	}
	
	private TextView title_search;

	private Map<String, Object> mMusic;
	PageTask task;
	private static final int NOTIFICATION_ID = 18;
	private int visibleItemCount;
}
