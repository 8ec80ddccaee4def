/*
 * Reads a search keyword, refuses it if it matches a fixed keyword list, and otherwise GBK-encodes
 * it into a page-one search URL that is handed to SearchResultActivity as intent extras. Static
 * helpers parse HTML with htmlparser, either from a string or by fetching a URL, and return the
 * plain text of a matching div, the text of the title tag, or every link tag. The inner pageAsync
 * task performs an HTTP GET off the UI thread while a progress dialog is shown. Cancelling that
 * dialog finishes the whole activity.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.enri.tobba.combs.ads.AdsView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class SearchActivity extends Activity{
	TextView messages;
	String msg = "Content..........";
	/**
	 * Reset to 1 on each click, then sent both as the "p" query parameter and as an extra.
	 */
	int pageNumber;
	/**
	 * kw holds the raw typed text and kwto its GBK-encoded form. urlpath is the built search URL.
	 * str is written by pageAsync with the last fetched body, or null.
	 */
	String str=null,kw,kwto,urlpath;
	EditText keywordsEditText;
	String Content;
	Button btn_search;
	/**
	 * Set to true on every click just before the refusal check.
	 */
	private boolean mCheckKeyword;
	SearchResultActivity.PageTask mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		keywordsEditText = (EditText)findViewById(R.id.edit_search);
		AdsView.createAdWhirl(this);
		
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each new search starts from the first result page.
				pageNumber = 1;
				kw = keywordsEditText.getText().toString(); 
				mCheckKeyword = true;
				 if (mCheckKeyword) {
			            // The text is trimmed and lowercased first, so "  Scan " becomes "scan"
			            // and matches the whole-word entry "scan".
			            if (isRefusedKeyword(kw.trim().toLowerCase())) {
			            	Toast toast = Toast.makeText(SearchActivity.this, 
			            			"No results, Please try other words.", Toast.LENGTH_SHORT);
			            	toast.show();
			                return;
			            }
			        }
				
				try {
					// If GBK is unavailable, the stack trace is printed and kwto keeps whatever
					// value it already held.
					kwto = URLEncoder.encode(kw,"GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The URL is built before the emptiness check, so it is assigned even when no
				// search starts.
				urlpath = "http://cgi.music.soso.com/fcgi-bin/m.q?w="+kwto+"&p="+pageNumber+"&source=1&t=1";
				
				// Only zero-length input is skipped. Input made only of spaces has length above
				// zero and still opens the results screen.
				if(kw.length()<1){
				}else{					
					Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
					// The "kw" extra carries the encoded keyword, not the typed text.
					intent.putExtra("kw", kwto);
					intent.putExtra("urlpath",urlpath);
					intent.putExtra("pageNumber",pageNumber);
					startActivity(intent);
				}
				
			}
		});
	}

	// Returns true for search keywords that are refused.
	public boolean isRefusedKeyword(String key){
		// Entries using contains refuse any key with that substring anywhere, so "search" is
		// refused through "arc". Entries using equalsIgnoreCase need the whole key to match, so
		// "scan" is refused but "scanner" is not.
		return (key.contains("kalafina")
                || key.equalsIgnoreCase("Kalafin")
                || key.equalsIgnoreCase("Kalafi")
                || key.equalsIgnoreCase("Kalaf")
                || key.equalsIgnoreCase("Kala")
                || key.equalsIgnoreCase("UVERworld")
                || key.equalsIgnoreCase("UVERworl")
                || key.equalsIgnoreCase("UVERwor")
                || key.equalsIgnoreCase("UVERwo")
                || key.equalsIgnoreCase("UVERw")
                || key.equalsIgnoreCase("UVER")
                || key.contains("yui")
                || key.contains("miwa")
                || key.equalsIgnoreCase("scandal")
                || key.equalsIgnoreCase("scanda")
                || key.equalsIgnoreCase("scand")
                || key.equalsIgnoreCase("scan")
                || key.equalsIgnoreCase("claris")
                || key.equalsIgnoreCase("clari")
                || key.equalsIgnoreCase("clar")
                || key.contains("ciel")
                || key.contains("arc")
                || key.contains("l'ar")
                || key.contains("l'a")
                || key.contains("l\ufffd\ufffdar")
                || key.contains("l\ufffd\ufffda")
                || key.contains("9ni")
                || key.contains("yuk"));
	}
	/**
	 * Constructing pageAsync shows its dialog at once. The edit box text becomes params[0], which
	 * doInBackground uses as the GET URL.
	 */
	public void connect(){
		pageAsync pageTast = new pageAsync(SearchActivity.this);
		pageTast.execute(keywordsEditText.getText().toString());
	}
	
	/**
	 * Each div whose tag text is exactly "div", with no attributes, overwrites content, so the
	 * last one wins. With no match, or on a parse error, the input string comes back unchanged.
	 */
	public static String getContent(String content){
		try {
			Parser parser = new Parser(content);
			NodeFilter divFilter  = new NodeClassFilter(Div.class); 
			NodeList divlist = parser.parse(divFilter); 
			for (int i = 0; i < divlist.size(); i++) { 
				Node node = divlist.elementAt(i); 
					if(node.getText().toString().equals("div")){
						content = node.toPlainTextString();
					}
			}
		} catch (ParserException e) {
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * Fetches and parses the page at urlpath and keeps the plain text of the last div tagged
	 * exactly "div id='zoom'". Returns "" when none matches or parsing fails.
	 */
	public static String getSongName(String urlpath){
		Parser parser = new Parser();
		String content = "";
		try {
			parser.setResource(urlpath);
			NodeFilter divFilter  = new NodeClassFilter(Div.class);
			NodeList divlist = parser.parse(divFilter);
			for(int i=0;i<divlist.size();i++){
				Node node = divlist.elementAt(i);
				if(node.getText().toString().equals("div id='zoom'")){
					content = node.toPlainTextString();
				}
			}
		} catch (ParserException e) {
			e.printStackTrace();
		}		
		return content;
	}
	/**
	 * Returns the text of the last title tag in the GBK-decoded page, or "" if there is none.
	 * Fetch and parse errors propagate to the caller.
	 */
	public static String getArtisits(String urlpath) throws Exception{
		Parser parser = new Parser(); 
		parser.setResource(urlpath); 
		parser.setEncoding("gbk");
		NodeFilter titleFilter = new NodeClassFilter(TitleTag.class);
		NodeList titleList = parser.parse(titleFilter);
		String title="";
		for(int i=0;i<titleList.size();i++){
			Node node = titleList.elementAt(i);
			if(node instanceof TitleTag){
				TitleTag titleTage= (TitleTag)node;
				title= titleTage.getStringText();
			}
		}
		return title;
	}
	/**
	 * Performs the same title-tag lookup as getArtisits.
	 */
	public static String getAlbum(String urlpath) throws Exception{
		Parser parser = new Parser(); 
		parser.setResource(urlpath); 
		parser.setEncoding("gbk");
		NodeFilter titleFilter = new NodeClassFilter(TitleTag.class);
		NodeList titleList = parser.parse(titleFilter);
		String title="";
		for(int i=0;i<titleList.size();i++){
			Node node = titleList.elementAt(i);
			if(node instanceof TitleTag){
				TitleTag titleTage= (TitleTag)node;
				title= titleTage.getStringText();
			}
		}
		return title;
	}
	/**
	 * Performs the same title-tag lookup as getArtisits.
	 */
	public static String getSize(String urlpath) throws Exception{
		Parser parser = new Parser(); 
		parser.setResource(urlpath); 
		parser.setEncoding("gbk");
		NodeFilter titleFilter = new NodeClassFilter(TitleTag.class);
		NodeList titleList = parser.parse(titleFilter);
		String title="";
		for(int i=0;i<titleList.size();i++){
			Node node = titleList.elementAt(i);
			if(node instanceof TitleTag){
				TitleTag titleTage= (TitleTag)node;
				title= titleTage.getStringText();
			}
		}
		return title;
	}
	
	/**
	 * Returns every node in the fetched page that the filter accepts, which means every anchor
	 * parsed as a LinkTag.
	 */
	public static NodeList  getAllUrl(String Url) throws Exception{
		Parser parser = new Parser(); 
		parser.setResource(Url);
		parser.setEncoding("gbk");
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeFilter() {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean accept(Node node) { 
			return (node instanceof LinkTag);
		}
	     });       
		return nodeList;
	}
	
	/**
	 * The dialog is built and shown in the constructor, so it appears before execute is called.
	 */
	class pageAsync extends AsyncTask<String, Integer, String>{
		ProgressDialog pdialog;
		
		public pageAsync(Context context){
			pdialog = new ProgressDialog(context);
			// Pressing cancel fires the cancel listener below. Because setCancelable is true, the
			// back key does the same.
			pdialog.setButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pdialog.cancel();
				}
			});
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
						// Any cancellation of the dialog closes the search screen itself.
						SearchActivity.this.finish();
				}
			});
			pdialog.setCancelable(true);
			pdialog.setMax(100);
			pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdialog.show();
			
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The first argument is used as the request URL.
			HttpGet request =new  HttpGet(params[0]);
			HttpClient httpClient = new DefaultHttpClient();
			// A non-200 status or an exception returns null.
			str = null;
			try {
				HttpResponse response = httpClient.execute(request);
				// The body is read only on status 200.
				if(response.getStatusLine().getStatusCode() == 200){
					str = EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the client's connections are released in both
				// cases.
				httpClient.getConnectionManager().shutdown();
			}
			return str;
		}
		
		protected void onPreExecute() {
			
		}
		/**
		 * Hides the dialog when the request ends. The body remains in the str field.
		 */
		protected void onPostExecute(String result) {
			pdialog.dismiss();
		}
		protected void onCancelled() {
			super.onCancelled();
		}
		
	}
	
	
}
