/*
 * Preference screen built from XML. It shows the app version and whether a companion package was
 * found, and handles clicks for Google Tasks sign-in, the online document and the notification
 * time picker. While resumed it listens for shared-preference changes: it re-runs the reminder
 * check when notification settings change and refreshes summaries and enabled states through
 * resetView. The notification time is kept as an "HH:MM" string with "09:00" as the default, and
 * both resetView and the picker read it from there.
 */
package jp.ne.tordavel.things.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.service.Receiver;

/**
 * 設定画面
 */
public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Reads and writes the app settings used for the summaries and the notification time.
	 */
	private AppSettings mAppSettings;
	
	/*-------------------------------------------------------------------------
	 * ライフサイクル
	 -------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppSettings = new AppSettings(this);
		addPreferencesFromResource(R.xml.settings);
		
		// バージョン表示
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this lookup failure is rethrown
			// unchecked rather than handled.
			throw new RuntimeException(e);
		}
		findPreference("version").setSummary(info.versionName);
		findPreference("online_document").setOnPreferenceClickListener(this);
		
		// パッケージの検出
		String calpadPkg = mAppSettings.getCalendarPadPackage();
		// A null package name means the companion package was not detected.
		if (calpadPkg == null) {
			findPreference("calendar_pad").setSummary("not installed");
		} else {
			findPreference("calendar_pad").setSummary(calpadPkg + " found");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so changes are handled only while the
		// screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		findPreference("google_tasks").setOnPreferenceClickListener(this);
		// The summary is rebuilt on each resume, so a token stored by OAuthActivity shows up on
		// return.
		if (ThingsToDoUtils.isBlank(mAppSettings.getGtaskToken())) {
			findPreference("google_tasks").setSummary("Tap here to synchronize");
		} else {
			findPreference("google_tasks").setSummary("Synchronization is available");
		}
		findPreference("notify_time").setOnPreferenceClickListener(this);
		resetView();
	}
	
	private void resetView() {
		// 通知時刻
		String notifyTime = mAppSettings.getString("notify_time", "09:00");
		findPreference("notify_time").setSummary(notifyTime);
		
		// デフォルト起動画面
		findPreference("default_screen").setSummary(mAppSettings.getDefaultScreenType().getLabelId());
		
		// 通知
		boolean use = mAppSettings.getBoolean("use_notification", true);
		// The three notification sub-settings are enabled only while use_notification is true,
		// which is also its default.
		if (use) {
			findPreference("notify_led_color").setEnabled(true);
			findPreference("notify_vibration").setEnabled(true);
			findPreference("notify_time").setEnabled(true);
		} else {
			findPreference("notify_led_color").setEnabled(false);
			findPreference("notify_vibration").setEnabled(false);
			findPreference("notify_time").setEnabled(false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/*-------------------------------------------------------------------------
	 * 設定項目のクリック
	 -------------------------------------------------------------------------*/
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if ("google_tasks".equals(key)) {
			doClickGoogleTasks(preference);
			return true;
		}
		if ("online_document".equals(key)) {
			doOnlineDocument(preference);
			return true;
		}
		
		if ("notify_time".equals(key)) {
			doSelectNotifyTime(preference);
			// Returning false tells the framework the click was not consumed, so its default click
			// handling still runs after the dialog is shown.
			return false;
		}
		
		return false;
	}
	
	private void doSelectNotifyTime(final Preference preference) {
		TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Time time = new Time();
				time.hour = hourOfDay;
				time.minute = minute;
				time.second = 0;
				// "%R" gives zero-padded hour and minute, for example "07:05" for 7 and 5, and the
				// result then passes through stripSeconds.
				String formatted = ThingsToDoUtils.stripSeconds(time.format("%R"));
				preference.setSummary(formatted);
				mAppSettings.putString("notify_time", formatted);
			}
		};
		boolean is24HourView = DateFormat.is24HourFormat(this);
		String store = mAppSettings.getString("notify_time", "09:00");
		// Parsing relies on the stored "H:M" shape: "09:00" splits into hour 9 and minute 0 to
		// preset the dialog.
		String[] split = store.split(":");
		
		TimePickerDialog dialog = new TimePickerDialog(this, 
				callBack, 
				Integer.parseInt(split[0]), 
				Integer.parseInt(split[1]), 
				is24HourView);
		dialog.show();
	}
	
	
	/*-------------------------------------------------------------------------
	 * 設定変更時の処理
	 -------------------------------------------------------------------------*/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		ThingsToDoUtils.log("SettingsActivity: preference changed: " + key);
		if ("use_notification".equals(key)) {
			// A notification on/off change re-runs the reminder check and refreshes enabled
			// states. A notify_time change only re-runs the check, because the time callback has
			// already set the summary.
			Receiver.doReminderCheck(SettingsActivity.this);
			resetView();
		}
		if ("notify_time".equals(key)) {
			Receiver.doReminderCheck(SettingsActivity.this);
		}
		if ("default_screen".equals(key)) {
			resetView();
		}
	}
	
	/*-------------------------------------------------------------------------
	 * Google Tasks
	 -------------------------------------------------------------------------*/
	private void doClickGoogleTasks(Preference preference) {
		// The sign-in screen opens only when no token is stored; otherwise the click does nothing,
		// though onPreferenceClick still reports it as handled.
		if (ThingsToDoUtils.isBlank(mAppSettings.getGtaskToken())) {
			startActivity(new Intent(SettingsActivity.this, OAuthActivity.class));
		}
	}
	
	
	/*-------------------------------------------------------------------------
	 * 使い方へ
	 -------------------------------------------------------------------------*/
	private void doOnlineDocument(Preference preference) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.url_online_document)));
		startActivity(intent);
	}
}
