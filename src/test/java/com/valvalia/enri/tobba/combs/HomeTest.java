/*
 * Robolectric tests of the home screen. Its four buttons are found by numeric view id and open
 * search, the ringtone select screen and the library, or share a store link to the app. Other
 * tests cover the rate dialog, which appears from the second launch on; either of its answers must
 * stop later prompts. Preferences persist across launches within one test.
 */
package com.valvalia.enri.tobba.combs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.editor.RingdroidSelectActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void boot() {
		Host.boot();
	}

	private MainActivity launch() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		return home;
	}

	private TextView button(MainActivity home, int id) {
		return (TextView) home.findViewById(id);
	}

	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity home = launch();
		button(home, 1193046).performClick();
		assertEquals(SearchActivity.class, Host.follow(home).getClass());
		button(home, 1193047).performClick();
		assertEquals(RingdroidSelectActivity.class, Host.follow(home).getClass());
		button(home, 1193048).performClick();
		assertEquals(LibraryActivity.class, Host.follow(home).getClass());
	}

	@Test
	public void ratingButtonSharesTheApp() {
		MainActivity home = launch();
		button(home, 1193049).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		// The shared text must contain the app's package id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.valvalia.enri.tobba.combs"));
	}

	@Test
	public void rateDialogFromSecondLaunchUntilNever() {
		launch();
		// The first launch shows no dialog and the second shows one, so the launch count carries
		// over between activity instances.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		// reset clears the recorded dialog, so a null after the next launch proves that launch
		// showed none.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateMeOpensTheStoreAndEndsThePrompt() {
		launch();
		MainActivity home = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent market = shadowOf(home).getNextStartedActivity();
		// The positive button opens the store details page for this package, and after that no
		// prompt appears again.
		assertEquals("market://details?id=com.valvalia.enri.tobba.combs", market.getDataString());
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
