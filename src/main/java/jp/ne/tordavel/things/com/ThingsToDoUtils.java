/*
 * Static helpers shared across the app. They build content URIs for task lists, tasks and a
 * repetition's logs under one authority, gate debug logging on sDebugMode, and make Time values
 * for now and local midnight. They also format dates by the device locale, make spinner adapters,
 * and post a notification for a list of tasks. That notification opens StartupActivity on the
 * TODAY filter and takes its LED colour from AppSettings.
 */
package jp.ne.tordavel.things.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.ads.AdRequest;

import java.util.Date;
import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.ui.StartupActivity;

/**
 * アプリ共通のユーティリティ
 */
public class ThingsToDoUtils {
	private static final String TAG = "ThingsToDo";
	public static final Uri TASKLISTS_URI = Uri.parse("content://jp.ne.tordavel.things/tasklists");
	public static final Uri TASKS_URI = Uri.parse("content://jp.ne.tordavel.things/tasks");
	public static final Uri REPETITIONS_URI = Uri.parse("content://jp.ne.tordavel.things/repetitions");
	/**
	 * Public and mutable: debug output appears only after some code sets this true, while errorLog
	 * always logs.
	 */
	public static boolean sDebugMode = false;

	public static Uri getTaskListUri(long id) {
		return Uri.withAppendedPath(TASKLISTS_URI, "" + id);
	}

	public static Uri getTaskUri(long id) {
		return Uri.withAppendedPath(TASKS_URI, "" + id);
	}

	public static Uri getLogsUri(long repetitionId) {
		return Uri.withAppendedPath(REPETITIONS_URI, repetitionId + "/logs");
	}

	public static void log(String message) {
		if (sDebugMode) {
			Log.d(TAG, message);
		}
	}

	public static void errorLog(String message) {
		Log.e(TAG, message);
	}

	public static boolean isBlank(String s) {
		// Whitespace-only counts as blank, so both "  " and null give true.
		return s == null || s.trim().length() == 0;
	}

	/** 今日の 0:00 */
	public static Time today() {
		Time t = now();
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		// normalize(true) ignores the old DST flag and recomputes it for midnight.
		t.normalize(true);
		return t;
	}

	public static Time now() {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		return t;
	}

	public static String formatLongDate(Context context, Time time) {
		// toMillis(false) uses the Time's own isDst flag when converting.
		return DateFormat.getLongDateFormat(context).format(new Date(time.toMillis(false)));
	}

	public static String formatLongDateTime(Context context, Time time) {
		Date date = new Date(time.toMillis(false));
		return DateFormat.getLongDateFormat(context).format(date) + " "
				+ DateFormat.getTimeFormat(context).format(date);
	}

	/** "HH:MM:SS" を "HH:MM" に */
	public static String stripSeconds(String time) {
		// Only a whole string of digits:digits:digits changes. "09:30:15" becomes "09:30", while
		// "09:30" and "9:30:15 PM" stay as they are because of the anchors.
		return time.replaceFirst("^(\\d+:\\d+):\\d+$", "$1");
	}

	public static ArrayAdapter<String> createSpinnerAdapter(Context context) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * 今日のタスクを通知する
	 */
	public static void notifyTask(Context context, List<MTask> tasks) {
		// Titles are joined with ", ", so tasks A and B give "A, B". An empty list gives empty
		// text and a title ending in ": 0".
		StringBuilder text = new StringBuilder();
		for (MTask task : tasks) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(task.getTitle());
		}
		Intent intent = new Intent(context, StartupActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("view", "filter");
		intent.putExtra("filter", TaskFilterType.TODAY.name());
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		String title = context.getString(R.string.label_today) + ": " + tasks.size();
		// The LED colour comes from setting notify_led_color (default "#00ff00") and blinks 500 ms
		// on and 2000 ms off; Color.parseColor throws on an unparsable value. Auto-cancel removes
		// the notification when it is tapped.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setLights(Color.parseColor(new AppSettings(context).getString("notify_led_color", "#00ff00")), 500, 2000)
				.getNotification();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so each call replaces the previous notification instead of adding another.
		nm.notify(R.string.app_name, notification);
	}

	public static AdRequest createAdRequest() {
		return new AdRequest();
	}
}
