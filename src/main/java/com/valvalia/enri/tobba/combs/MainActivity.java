/*
 * Home screen that turns four text views into buttons served by one click listener, and that also
 * supplies a rating dialog. onCreate gives each view a fixed id, and onClick dispatches on that
 * id: search opens SearchActivity, share opens RingdroidSelectActivity, local opens
 * LibraryActivity, and the rating view sends a plain-text share through a chooser. onCreateDialog
 * builds the dialog for id 10001. Both of that dialog's buttons store the USER_RATING_DONE key
 * through Utils, and only the positive one then opens the store page for this class's package.
 */
package com.valvalia.enri.tobba.combs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.ads.AdsView;
import com.valvalia.enri.tobba.combs.editor.RingdroidSelectActivity;
import com.valvalia.enri.tobba.combs.util.Utils;

public class MainActivity extends Activity implements View.OnClickListener {
	private TextView m_Btnsearch;
	private TextView m_BtnShare;
	private TextView m_BtnLocal;
	private TextView m_BtnRating;
	/**
	 * onClick switches on these constants, which replace the layout ids at runtime, so each must
	 * differ from the others and stay assigned to its own view.
	 */
	private static final int BUTTON_SEARCH_ID = 1193046;
	private static final int BUTTON_SHARE_ID = 1193047;
	private static final int BUTTON_LOCAL_ID = 1193048;
	private static final int BUTTON_RATE_ID = 1193049;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		m_Btnsearch = (TextView) findViewById(R.id.btn_home_search);
		m_BtnShare = (TextView) findViewById(R.id.btn_home_share);
		m_BtnLocal = (TextView) findViewById(R.id.btn_home_local);
		m_BtnRating = (TextView) findViewById(R.id.btn_home_rating);

		// setId overwrites the layout id, so a later findViewById with R.id.btn_home_search would
		// no longer find this view.
		m_Btnsearch.setId(BUTTON_SEARCH_ID);
		m_Btnsearch.setOnClickListener(this);

		m_BtnShare.setId(BUTTON_SHARE_ID);
		m_BtnShare.setOnClickListener(this);

		m_BtnLocal.setId(BUTTON_LOCAL_ID);
		m_BtnLocal.setOnClickListener(this);

		m_BtnRating.setId(BUTTON_RATE_ID);
		m_BtnRating.setOnClickListener(this);

		AdsView.createAdWhirl(this);
		Utils.runRating(2, this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case BUTTON_SEARCH_ID:
			Intent toSearch = new Intent();
			toSearch.setClass(MainActivity.this, SearchActivity.class);
			startActivity(toSearch);
			break;
		case BUTTON_SHARE_ID:
			Intent intent = new Intent();
			intent.setClass(this, RingdroidSelectActivity.class);
			startActivity(intent);
			
			break;
		case BUTTON_LOCAL_ID:
			Intent toLocal = new Intent();
			toLocal.setClass(MainActivity.this, LibraryActivity.class);
			startActivity(toLocal);
			break;
		// The rating button does not show the rating dialog; its click goes to shareSongs, which
		// offers a text share.
		case BUTTON_RATE_ID:
			 shareSongs();
			break;
		default:
			break;
		}
	}

	private void shareSongs() {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				"A great Music download tool");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"Featuring a powerful searching function, MP3 Music Downoad Best provides you millions of high-quality songs. You can either enjoy them online or get free downloads. Experience an auditory feast right now!\n MP3 Music Download Link: https://market.android.com/details?id=com.valvalia.enri.tobba.combs");
		// The chooser is titled with the activity's title and asks the user to pick a target on
		// every share.
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 10001 fall through to the superclass, whose default returns null, so no
		// dialog is shown for them.
		Dialog dialog = null;

		switch (id) {
		case 10001:
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("Rate me in market")
					.setMessage(
							"If you like Music DownLoad, please rate it in Android Market. Thanks a lot.")
					.setPositiveButton("Rate me", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The key is stored before the store launch, so it stays set even if
							// no app can open the market URI and the exception below is ignored.
							Utils.setBoolKey("USER_RATING_DONE");
							try {
								// This is the package of MainActivity, com.valvalia.enri.tobba.combs.
								Uri uri = Uri.parse("market://details?id="
										+ MainActivity.class.getPackage().getName());
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										uri);
								startActivity(marketIntent);
							} catch (Exception e) {
							}

						}

					}).setNegativeButton("Never", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Utils.setBoolKey("USER_RATING_DONE");
						}
					}).setCancelable(true).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

}
