/*
 * Checks the reminder flow from broadcast to notification and the alarms set at boot. remind()
 * sends REMINDER_CHECK, lets the receiver start ReminderService, creates the service and waits for
 * its worker thread to post a notification. Settings are written through AppSettings before each
 * run, and the boot test reads the alarms back from AlarmManager.
 */
package jp.ne.tordavel.things.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.model.MTask;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Saves a task through the model with its due time set from epoch milliseconds.
	 */
	private void task(String title, long due) {
		MTask t = new MTask();
		t.setTitle(title);
		Time time = new Time();
		time.set(due);
		t.setDue(time);
		t.save(app);
	}

	/** REMINDER_CHECK broadcast -> Receiver -> ReminderService, whose worker thread posts the notification */
	private List<Notification> remind() throws Exception {
		app.sendBroadcast(new Intent("jp.ne.tordavel.things.action.REMINDER_CHECK"));
		// Runs the receiver, which starts the service. The service is then built by hand, because
		// Robolectric only records the start.
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ReminderService.class, service).create();
		// Polls for up to 50 × 100 ms, so five seconds, because the notification is posted from
		// another thread.
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(100);
		}
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void reminderNotifiesTodaysTasks() throws Exception {
		long now = System.currentTimeMillis();
		task("Buy milk", now - 60000);
		task("Call Ann", now - 120000);
		// Due one week ahead (7 × 86400000 ms), so it falls outside today's reminder.
		task("Dentist", now + 7 * 86400000L);
		new AppSettings(app).edit().putBoolean("notify_vibration", true).putString("notify_led_color", "#0000ff").commit();
		List<Notification> posted = remind();
		assertEquals(1, posted.size());
		String text = shadowOf(posted.get(0)).getContentText().toString();
		assertTrue(text, text.contains("Buy milk") && text.contains("Call Ann") && !text.contains("Dentist"));
		// The "#0000ff" setting with full alpha becomes 0xff0000ff.
		assertEquals(0xff0000ff, posted.get(0).ledARGB);
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		// Vibration also comes from the worker thread, so this waits the same way.
		for (int i = 0; i < 50 && vibrator.getPattern() == null; i++) {
			Thread.sleep(100);
		}
		// The vibration pattern must have four entries.
		assertEquals(4, vibrator.getPattern().length);
	}

	@Test
	public void noReminderWhenNotificationIsOff() throws Exception {
		task("Buy milk", System.currentTimeMillis() - 60000);
		new AppSettings(app).edit().putBoolean("use_notification", false).commit();
		app.sendBroadcast(new Intent("jp.ne.tordavel.things.action.REMINDER_CHECK"));
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(ReminderService.class, shadowOf(app).getNextStartedService()).create();
		// A fixed wait, since there is no event to poll for when nothing is supposed to be posted.
		Thread.sleep(300);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void bootSchedulesSyncReminderAndRepetitionCheck() {
		// A 23:59 reminder time, checked against the REMINDER_CHECK alarm below.
		new AppSettings(app).putString("notify_time", "23:59");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
		// Boot must set exactly three alarms, one for each action the loop expects.
		assertEquals(3, alarms.size());
		long now = System.currentTimeMillis();
		long sync = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			if (action.endsWith("SYNC_START")) {
				sync = a.getTriggerAtMs();
			} else if (action.endsWith("REMINDER_CHECK")) {
				Time t = new Time();
				t.set(a.getTriggerAtMs());
				assertEquals("23:59", t.format("%H:%M"));
			} else {
				assertTrue(action.endsWith("REPETITION_CHECK"));
			}
		}
		// The sync alarm must fall within one minute of an hour from now.
		assertTrue(Math.abs(sync - now - 60 * 60000L) < 60000);
	}
}
