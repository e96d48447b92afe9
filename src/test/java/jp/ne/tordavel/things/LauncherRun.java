/*
 * Starts the app twice with a launcher intent and follows the activity StartupActivity starts each
 * time. It then builds that activity and prints its class name and every visible, non-empty text
 * on its window. Both starts run in one test on the same application, so anything the first start
 * stored is still there for the second.
 */
package jp.ne.tordavel.things;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.tordavel.things.ui.StartupActivity;

/**
 * Not a test: the README's start command. Starts the app twice as the launcher does and prints
 * the screen each start goes to, with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
	@Test
	public void launch() throws Exception {
		for (int i = 1; i <= 2; i++) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity startup = Robolectric.buildActivity(StartupActivity.class, main).setup().get();
			// The intent StartupActivity started. Its component names the screen that is built
			// next.
			Intent next = shadowOf(startup).getNextStartedActivity();
			// asSubclass makes the loaded class usable as an Activity class for buildActivity.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity shown = Robolectric.buildActivity(screen, next).setup().get();
			StringBuilder out = new StringBuilder("start " + i + ": " + screen.getSimpleName() + "\n");
			texts(shown.getWindow().getDecorView(), out);
			System.out.print(out);
		}
	}

	/**
	 * A depth-first walk over the view tree. Buttons are TextViews, so their labels are printed
	 * too. Visibility is checked only on the TextView itself, so children of hidden groups are
	 * still visited.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
