package com.valvalia.enri.tobba.combs.ads;

import android.app.Activity;

/**
 * Stand-in for the ad network: the screens call it where an ad banner would be created. It shows
 * no ads.
 */
public class AdsView {
	public static void createAdWhirl(Activity activity) {
	}
}
