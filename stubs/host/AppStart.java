/*
 * Boots the host, shows MainActivity and prints each visible text depth-first, clickable ones in
 * brackets.
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvalia.enri.tobba.combs.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the app in Robolectric, the Android host here, through the host wiring,
 * launches the launcher activity MainActivity and prints what its screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.boot();
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		System.out.println("== " + home.getTitle() + " ==");
		print(home.findViewById(android.R.id.content));
	}

	/** Prints each shown text of the view tree, buttons in brackets. */
	static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			System.out.println(view.isClickable() ? "[" + text + "]" : text);
		}
	}
}
