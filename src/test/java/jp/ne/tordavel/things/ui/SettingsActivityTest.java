/*
 * Opens SettingsActivity on fresh defaults and checks the summaries shown for version, calendar
 * add-on, default screen and notify time. It then sets a notify time through the TimePickerDialog
 * and checks that the value is stored and shown as "07:05". Unchecking use_notification must
 * disable its three dependent preferences and leave the Google Tasks preference enabled.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.tordavel.things.com.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void settingsShowStoreAndDisable() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("3.0", a.findPreference("version").getSummary());
		assertEquals("not installed", a.findPreference("calendar_pad").getSummary());
		assertEquals("Summary", a.findPreference("default_screen").getSummary());
		Preference notifyTime = a.findPreference("notify_time");
		assertEquals("09:00", notifyTime.getSummary());

		// Calling the click listener directly opens the time picker as the latest dialog.
		notifyTime.getOnPreferenceClickListener().onPreferenceClick(notifyTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7 and 5 are stored and shown zero-padded as "07:05".
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:05", new AppSettings(a).getString("notify_time", null));
		assertEquals("07:05", notifyTime.getSummary());

		((CheckBoxPreference) a.findPreference("use_notification")).setChecked(false);
		// Each key is passed as the assertion message, so a failure names the preference that is
		// still enabled.
		for (String key : new String[] { "notify_time", "notify_led_color", "notify_vibration" }) {
			assertFalse(key, a.findPreference(key).isEnabled());
		}
		assertTrue(a.findPreference("google_tasks").isEnabled());
	}
}
