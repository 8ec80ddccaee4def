/*
 * Shows the tags of one track picked from parallel arrays in the launching intent, lets the user
 * edit its title, artist, album and genre, and writes them to the audio file and to the media
 * content provider. onCreate reads the arrays and the index, calls readId3Tags to get the file's
 * genre, then fills each old-value label and edit field. The save button starts a WriteTagsTask.
 * Its onPreExecute copies the edit fields on the UI thread, doInBackground writes the tags with
 * jaudiotagger, and onPostExecute updates the provider row at the intent's "uri", refreshes the
 * views and finishes the activity.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.util.Utils;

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

public class EditActivity extends Activity {

	/**
	 * Parallel arrays indexed by postion; the entries at that index belong to the track being
	 * edited.
	 */
	String  [] mOldTitle;
	String  [] mOldArtist;
	String  [] mOldAlbum;
	String mOldFilename;
	/**
	 * Shown when the file has no ID3 tag or reading it fails; readId3Tags overwrites it when a tag
	 * is found.
	 */
	String mOldGenre  = "unknown" ;
	String [] _path;
	
	/**
	 * File paths parallel to the tag arrays; fPath[postion] becomes mOldFilename, the file that is
	 * both read and written.
	 */
	String [] fPath;
	/**
	 * Content URI string from the "uri" extra; UpdateMp3File parses it to choose the provider row
	 * to update.
	 */
	String mUri ;
	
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
	
	 Button bt_save;
	 Cursor c;
	/**
	 * Index into the parallel arrays from the "position" extra; Bundle.getInt gives 0 when the key
	 * is absent.
	 */
	int postion ;
	int ListPos;

	private final String TAG="EditActivity";
	Handler mHandler = new Handler();
	/**
	 * Set on each save click; onPostExecute clears it, and its being non-null there is what
	 * triggers finish().
	 */
	WeakReference<WriteTagsTask> mWriteTagsTask;
	
/**
 * Builds one provider row from the path, the new title, artist and album, an "audio/mpeg" MIME
 * type and the music flag. It then updates the row addressed by mUri, so the media library matches
 * what writeId3Tags just wrote. It is called only from onPostExecute after a successful write.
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
 // With null selection and arguments, the update is limited to the single row the URI names.
 resolver.update( mUri , values, null, null);

}



@Override
protected void onCreate(Bundle savedInstanceState) {
	// readId3Tags must run before the views are filled so that mOldGenre holds the file's genre
	// rather than the default when the genre views are set.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.edit);

	Intent  myintent;
 	myintent = getIntent();

Bundle mybundle = myintent.getExtras();

    	// getStringArray returns null for a missing key; the null checks below then leave those
    	// views empty.
    	mOldTitle =mybundle.getStringArray("_titles");
    	mOldArtist =mybundle.getStringArray("_artists");
    	mOldAlbum = mybundle.getStringArray("_albums");
    	postion  =    mybundle.getInt("position");

    	fPath  = mybundle.getStringArray("_fpath");
    	mUri= myintent.getStringExtra( "uri" );

    	// Picks the path at the chosen index; for example, position 2 selects the third entry of
    	// fPath.
    	mOldFilename = fPath [postion ];
    	
    	ListPos = mybundle.getInt( "Listpos");
    	
    	Log.e(TAG, "fdfdfdfdfdfdffilename:" + mOldFilename);
      	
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
      	if (mOldTitle != null) {
      		// Each label keeps the old value while the edit field starts from it, so saving an
      		// untouched field writes the same text back.
      		tv_title.setText(Utils.convertGBK(mOldTitle[postion ]));
      		et_title.setText(Utils.convertGBK(mOldTitle[postion ]));
          } 	      	
      	
      	if (mOldArtist != null) {
    		tv_artist.setText(Utils.convertGBK(mOldArtist[postion ]));
    		et_artist.setText(Utils.convertGBK(mOldArtist[postion ]));
          }  
      	
      	if (mOldAlbum != null) {
    		tv_album.setText(Utils.convertGBK(mOldAlbum[postion ]));
    		et_album.setText(Utils.convertGBK(mOldAlbum[postion ]));
          }
      	
      	if (mOldGenre != null) {
    		tv_genre.setText(Utils.convertGBK(mOldGenre));
    		et_genre.setText(Utils.convertGBK(mOldGenre));
          }  	
      	
      	bt_save = (Button)findViewById(R.id.btn_save);  
      	bt_save.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    				
    			// A fresh task is needed for each click because an AsyncTask instance can be
    			// executed only once.
    			mWriteTagsTask = new WeakReference<WriteTagsTask>(new WriteTagsTask());
    			mWriteTagsTask.get().execute();
    			
    		
    		}

    		});
      	


}

// Only the genre is kept from the file's tags; the other values come from the intent.
void readId3Tags( String PathOfMp3File) {
	StringBuffer	sb = new StringBuffer();
	 	
	try{
    	
    	// The cast means a non-MP3 file throws ClassCastException, which the catch below swallows,
    	// leaving mOldGenre at "unknown".
    	MP3File f = (MP3File)AudioFileIO.read(new File(PathOfMp3File));
    	MP3AudioHeader audioHeader = (MP3AudioHeader)f.getAudioHeader();
    	String Playtime  =audioHeader.getTrackLengthAsString();
    	     
    	boolean hasId3v1Tag = f.hasID3v1Tag();
    	boolean hasId3v2Tag = f.hasID3v2Tag();

        // When both tag versions exist, ID3v2 wins; its frames are read through a v2.4 view by
        // frame id.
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
                // Trimmed and lowercased before storing; for example, " Rock " becomes "rock" in
                // the genre views.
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
	  * Carries the edited values from the UI thread to the background write and then to the
	  * refresh, keeping each run's values in its own fields.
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
		

				
				// The dialog is indeterminate and cannot be cancelled, so it blocks input until
				// onPostExecute dismisses it.
				parseDialog = new ProgressDialog(EditActivity.this);
				parseDialog.setTitle(R.string.dialog_write_id3_tags);
				parseDialog.setMessage(getString(R.string.dialog_msg_write_tags));
				parseDialog.setIndeterminate(true);
				parseDialog.setCancelable(false);
				parseDialog.show();
				
				
				// These values are captured here on the UI thread because doInBackground must not
				// read views.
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
				// On false, the provider and the views are left unchanged; only the dialog is
				// dismissed and the screen is closed.
				if (result) {
					UpdateMp3File( filePath ,newSongName ,newArtistName ,newAlbumName  );
					// Values from getText().toString() are non-null here, so each view is
					// refreshed with what was written.
					if (newSongName != null){
						tv_title.setText(Utils.convertGBK(newSongName));
						et_title.setText(Utils.convertGBK(newSongName));
					}
					if (newArtistName != null){
						tv_artist.setText(Utils.convertGBK(newArtistName));
						et_artist.setText(Utils.convertGBK(newArtistName));
					}
					if (newAlbumName != null){
						tv_album.setText(Utils.convertGBK(newAlbumName));
						et_album.setText(Utils.convertGBK(newAlbumName));
					}
					if (newGenre != null){
						tv_genre.setText(Utils.convertGBK(newGenre));
						et_genre.setText(Utils.convertGBK(newGenre));
					}

				}
				if (parseDialog != null && parseDialog.isShowing()) {
					parseDialog.dismiss();
				}

				// Leaving the screen happens only here, once the write has ended; the updates run
				// only after a write that succeeded.
				if (mWriteTagsTask != null) {
					mWriteTagsTask.clear();
					mWriteTagsTask = null;
					EditActivity.this.finish();
				}

			}

			/**
			 * Reads the file, puts the four fields into its existing tag or into a new ID3v2.4 tag
			 * when it has none, and commits the change to disk. Any exception, such as an
			 * unreadable file or a rejected field value, makes it return false.
			 */
			boolean writeId3Tags() {
				try {
					AudioFile audioFile = AudioFileIO.read(new File(filePath));
					Tag tag = audioFile.getTag();

					// A file without any tag gets a new one, which must be attached with setTag
					// before commit saves it.
					if (tag == null) {
						org.jaudiotagger.tag.id3.ID3v24Tag newtag = new org.jaudiotagger.tag.id3.ID3v24Tag();

						newtag.addField(FieldKey.TITLE, newSongName);

						newtag.addField(FieldKey.ARTIST, newArtistName);

						newtag.addField(FieldKey.ALBUM, newAlbumName);

						newtag.addField(FieldKey.GENRE, newGenre);
						audioFile.setTag(newtag);
						audioFile.commit();

					} else {
						// setField replaces any existing value of each field rather than adding a
						// second one.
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
