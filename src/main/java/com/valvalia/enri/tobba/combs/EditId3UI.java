/*
 * Edits the title, artist, album and genre of a single audio file whose path and current values
 * arrive as string extras. It reads the file's genre and shows the old and new values, then saves
 * on demand. The save button runs a WriteTagsTask: it captures the fields on the UI thread, writes
 * the tags in the background, and on success updates the provider row at the "uri" extra and
 * refreshes the views. Values are displayed exactly as received, and the screen stays open after
 * saving.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.ads.AdsView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class EditId3UI extends Activity {

	/**
	 * Path from the "filename" extra; it is the file read for its genre and the target of the
	 * write.
	 */
	String mOldFilename  ;
	String mOldTitle  ;
	String mOldArtist  ;
	String mOldAlbum  ;
	/**
	 * Shown when the file has no ID3 tag or reading fails; readId3Tags replaces it otherwise.
	 */
	String mOldGenre = "unknown" ;
	/**
	 * Content URI string from the "uri" extra; UpdateMp3File updates only the row it names.
	 */
	String mUri ;
	
	Button bt_save;
	Button bt_play;
	EditText et_title;
	EditText et_artist;
	EditText et_album;
	EditText et_genre;
	EditText et_filename;
	
	TextView tv_title;
	TextView tv_artist;
	TextView tv_album;
	TextView tv_genre;
	TextView tv_filename;
	
	WeakReference<WriteTagsTask> mWriteTagsTask;
	Handler mHandler = new Handler();
	TextView mPageText;
	
	/**
	 * Puts the path, the new title, artist and album, an "audio/mpeg" MIME type and the music flag
	 * into one row, then updates the row at mUri with no selection. It runs only after
	 * writeId3Tags has succeeded.
	 */
	void UpdateMp3File( final String FilePath ,String title , String artist ,String album  )
	{
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.MediaColumns.DATA, FilePath);
		// titleDatensatz hinzufügen 
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		
		values.put(MediaStore.Audio.Media.IS_MUSIC,true );
		
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(FilePath);
		
		ContentResolver resolver= this.getContentResolver();
		
		Uri mUri = Uri.parse(this.mUri);
		resolver.update( mUri , values, null, null);


	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.id3_edit);
			
			AdsView.createAdWhirl(this);

  		
			Intent  myintent;
			myintent = getIntent();
			// getStringExtra returns null for absent extras; the null checks below then leave
			// those views empty.
			mOldFilename  = myintent.getStringExtra("filename");
			
			mOldTitle  = myintent.getStringExtra("title");
			 mOldArtist  = myintent.getStringExtra("artist");
			 mOldAlbum  = myintent.getStringExtra("album");
			 
			 mUri= myintent.getStringExtra( "uri" );

	    	// Runs before the views are filled so the genre views show the file's genre instead of
	    	// the default.
	    	readId3Tags(mOldFilename);
			tv_filename = (TextView)findViewById(R.id.id3_old_filename);
			tv_title = (TextView)findViewById(R.id.id3_old_title);
			tv_artist = (TextView)findViewById(R.id.id3_old_artist);
			tv_album = (TextView)findViewById(R.id.id3_old_album);
			tv_genre = (TextView)findViewById(R.id.id3_old_genre);
			et_title = (EditText) findViewById(R.id.et_title);
			et_artist = (EditText) findViewById(R.id.et_artist);
			et_album = (EditText) findViewById(R.id.et_album);
			et_genre = (EditText) findViewById(R.id.et_genre);

	      	
			if (mOldFilename != null) {
				tv_filename.setText(mOldFilename);
		      		
			}
			// The label keeps the old value and the edit field starts from it, so saving an
			// untouched field rewrites the same text.
			if (mOldTitle != null) {
				tv_title.setText(mOldTitle);
				et_title.setText(mOldTitle);
			} 	      	
	      	
			if (mOldArtist != null) {
				tv_artist.setText(mOldArtist);
				et_artist.setText(mOldArtist);
			}  
	      	
			if (mOldAlbum != null) {
				tv_album.setText(mOldAlbum);
				et_album.setText(mOldAlbum);
				
			}
	      	
			if (mOldGenre != null) {
				tv_genre.setText(mOldGenre);
				et_genre.setText(mOldGenre);
			}  	
	      	
			bt_save = (Button)findViewById(R.id.btn_save_download);  
			bt_save.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    				
	    			// Each click builds a new task because an AsyncTask can be executed only once.
	    			mWriteTagsTask = new WeakReference<WriteTagsTask>(new WriteTagsTask());
	    			mWriteTagsTask.get().execute();
	    		}

	    		});
			

	}

	// Only the genre is kept from the file's tags; the other values come from the intent.
	void readId3Tags( String PathOfMp3File) {
			StringBuffer	sb = new StringBuffer();
	 	
			try{
    	
				// A file that is not MP3 fails this cast; the exception is swallowed and mOldGenre
				// keeps its default.
				MP3File f = (MP3File)AudioFileIO.read(new File(PathOfMp3File));
				MP3AudioHeader audioHeader = (MP3AudioHeader)f.getAudioHeader();
				String Playtime  =audioHeader.getTrackLengthAsString();
    	
				boolean hasId3v1Tag = f.hasID3v1Tag();
				boolean hasId3v2Tag = f.hasID3v2Tag();
    			
				// ID3v2 is chosen over ID3v1 when both exist, read through a v2.4 view by frame
				// id.
				if(hasId3v2Tag)
				{

					ID3v24Tag tagv24 = f.getID3v2TagAsv24();

					String  title = tagv24.getFirst("TIT2");
					title =title.trim().toLowerCase();
					
					String artist = tagv24.getFirst("TPE1");
					artist = artist.trim().toLowerCase();
					
					String album = tagv24.getFirst("TALB");
					album = album.trim().toLowerCase();
					
					String genre = tagv24.getFirst("TCON");
					// Trimmed and lowercased before storing; for example, "  Jazz" becomes "jazz".
					genre = genre.trim().toLowerCase();
					this.mOldGenre = genre;
					}

				else if(hasId3v1Tag)
				{
                ID3v1Tag tagv1 = (ID3v1Tag)f.getTag();

  String  title = tagv1.getFirstTitle();
                title =title.trim().toLowerCase();
                
                String artist = tagv1.getFirst(FieldKey.ARTIST);
                artist = artist.trim().toLowerCase();
                
                 String album = tagv1.getFirst(FieldKey.ALBUM);
                album = album.trim().toLowerCase();
                
                 String genre = tagv1.getFirstGenre();
                genre = genre.trim().toLowerCase();
                this.mOldGenre = genre;

				}
	    }catch(Exception e){}
}

	 /**
	  * Holds the edited values captured on the UI thread so the background write and the later
	  * refresh use the same snapshot.
	  */
	 class WriteTagsTask extends AsyncTask<Void, Void, Boolean> {
			 ProgressDialog parseDialog;
			 String newSongName = null;
			 String newArtistName = null;
			 String newAlbumName = null;
			 String newGenre = null;
			 String filePath = null;

	
	@Override
	protected void onPreExecute() {
		// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
		parseDialog = new ProgressDialog(EditId3UI.this);
		parseDialog.setTitle(R.string.dialog_write_id3_tags);
		parseDialog.setMessage(getString(R.string.dialog_msg_write_tags));
		parseDialog.setIndeterminate(true);
		parseDialog.setCancelable(false);
		parseDialog.show();
	
		// Read here on the UI thread because doInBackground must not read views.
		filePath=	mOldFilename ;
		newSongName = et_title.getText().toString();
		newArtistName = et_artist.getText().toString();
		newAlbumName = et_album.getText().toString();
		newGenre = et_genre.getText().toString();

	}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return writeId3Tags();				
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// On failure, the provider and the views keep their old values; the dialog is
				// still dismissed.
				if (result) {
					UpdateMp3File( filePath ,newSongName ,newArtistName ,newAlbumName  );
					if (newSongName != null){
						tv_title.setText(newSongName);
						et_title.setText(newSongName);
					}
					if (newArtistName != null){
						tv_artist.setText(newArtistName);
						et_artist.setText(newArtistName);
					}
					if (newAlbumName != null){
						tv_album.setText(newAlbumName);
						et_album.setText(newAlbumName);
					}
					if (newGenre != null){
						tv_genre.setText(newGenre);
						et_genre.setText(newGenre);
					}

				}
				if (parseDialog != null && parseDialog.isShowing()) {
					parseDialog.dismiss();
				}

     // Only the reference is released, and the activity stays open showing the saved values.
     if (mWriteTagsTask != null) {
					mWriteTagsTask.clear();
					mWriteTagsTask = null;
				}

			}

			/**
			 * Opens the file, writes the four fields into its tag, or into a new ID3v2.4 tag when
			 * it has none, and commits to disk. Any exception makes the result false, so
			 * onPostExecute skips the provider update.
			 */
			boolean writeId3Tags() {
				try {
					AudioFile audioFile = AudioFileIO.read(new File(filePath));
					  Tag tag = audioFile.getTag();

					// A tagless file needs the new tag attached with setTag, or commit would have
					// nothing to save.
					if (tag == null) {
						ID3v24Tag newtag = new ID3v24Tag();

						newtag.addField(FieldKey.TITLE, newSongName);

						newtag.addField(FieldKey.ARTIST, newArtistName);

						newtag.addField(FieldKey.ALBUM, newAlbumName);

						newtag.addField(FieldKey.GENRE, newGenre);
						audioFile.setTag(newtag);
						audioFile.commit();

					} else {
						tag.setField(FieldKey.TITLE, newSongName);

						tag.setField(FieldKey.ARTIST, newArtistName);

						tag.setField(FieldKey.ALBUM, newAlbumName);

						tag.setField(FieldKey.GENRE, newGenre);

						audioFile.commit();

					}					
				} catch (Exception e) {
					return false;
				}

				return true;
			}
		}
}
