/*
 * Receives this app's broadcasts and the boot broadcast, hands each action to a service or
 * activity, and owns the scheduling of three alarms that broadcast back to this same receiver. The
 * sync, reminder and repetition-check alarms each carry their own action, so their PendingIntents
 * differ and setting one again replaces only that alarm. After any broadcast, onReceive sets the
 * reminder alarm again from the current setting. setNextAlarm arms all three and is called at
 * boot, since alarms do not survive a reboot.
 */
package jp.ne.tordavel.things.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import java.util.Calendar;

import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.pref.WidgetPreference;
import jp.ne.tordavel.things.ui.FilterActivity;

public class Receiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ThingsToDoUtils.log("Receiver#onReceive " + intent);
		
		String action = intent.getAction();
		
		// Separate ifs; an intent carries one action, so at most one of these handlers runs.
		if("jp.ne.tordavel.things.action.SYNC_START".equals(action)) {
			doSync(context);
		}
		
		if("jp.ne.tordavel.things.action.WIDGET_UPDATE".equals(action)) {
			doWidgetUpdate(context);
		}
		
		if("jp.ne.tordavel.things.action.WIDGET_CLICKED".equals(action)) {
			doWidgetClicked(intent, context);
		}
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			doBootCompleted(context);
		}
		if("jp.ne.tordavel.things.action.REMINDER_CHECK".equals(action)) {
			doReminderCheck(context);
		}
		if("jp.ne.tordavel.things.action.REPETITION_CHECK".equals(action)) {
			doRepetitionCheck(context);
		}
		
		// Runs for every broadcast, unknown actions included, so a changed notify time takes
		// effect at the next one.
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		setNextReminder(context, am);
	}

	/**
	 * @param context
	 */
	private void doRepetitionCheck(Context context) {
		context.startService(new Intent(context, RepetitionTaskService.class));
	}

	/**
	 * @param context
	 */
	public static void doReminderCheck(Context context) {
		context.startService(new Intent(context, ReminderService.class));
	}

	/**
	 * @param context
	 */
	private void doBootCompleted(Context context) {
		setNextAlarm(context);
	}

	/**
	 * @param intent
	 * @param context
	 */
	private void doWidgetClicked(Intent intent, Context context) {
		// Falls back to widget id 0 when the extra is missing, and loads that widget's saved list,
		// filter and sort.
		int id = intent.getIntExtra("widgetId", 0);
		ThingsToDoUtils.log("WidgetID = " + id);
		ThingsToDoUtils.log("hoehoe = " + intent.getStringExtra("hoehoe"));
		
		WidgetPreference.Data data = WidgetPreference.getData(context, id);
		ThingsToDoUtils.log("data.taskListId = " + data.taskListId);
		ThingsToDoUtils.log("data.filter = " + data.filter);
		ThingsToDoUtils.log("data.sort = " + data.sort);

		Intent i = new Intent(context, FilterActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		// Starting an activity from a receiver's context, outside any activity, needs
		// FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("taskListId", data.taskListId);
		// Filter and sort travel as their name() strings.
		i.putExtra("filter", data.filter.name());
		i.putExtra("sort", data.sort.name());
		context.startActivity(i);
	}

	/**
	 * @param context
	 */
	private void doWidgetUpdate(Context context) {
		Intent intent = new Intent(context, WidgetUpdateService.class);
		context.startService(intent);
	}

	private void doSync(Context context) {
		Intent intent = new Intent(context, SynchronizerService.class);
		context.startService(intent);
	}

	/**
	 * You have to call this function to start all background tasks.
	 * @param context
	 */
	public static void setNextAlarm(Context context) {
		// Arms sync, reminder and repetition check from the current time; called at boot and at
		// the end of each ReminderService run.
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		setNextSynchronize(context, am);
		setNextReminder(context, am);
		setNextRepetitionCheck(context, am);
	}

	/**
	 * @param context
	 * @param am
	 */
	private static void setNextSynchronize(Context context, AlarmManager am) {
		Intent intent = new Intent(context, Receiver.class);
		
		intent.setAction("jp.ne.tordavel.things.action.SYNC_START");
		// Request code and flags are 0; the action alone sets this PendingIntent apart from the
		// other two, so AlarmManager.set replaces only the earlier sync alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Interval in minutes from now, e.g. 30 at 14:10 gives 14:40.
		cal.add(Calendar.MINUTE, new AppSettings(context).getSyncInterval());
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
		Time time = new Time();
		time.set(cal.getTimeInMillis());
		ThingsToDoUtils.log("Synchronization: next alarm set: " + time.format2445());
	}

	/**
	 * @param context
	 * @param am 
	 */
	private static void setNextReminder(Context context, AlarmManager am) {
		Intent intent = new Intent(context, Receiver.class);
		
		intent.setAction("jp.ne.tordavel.things.action.REMINDER_CHECK");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		// Expects "HH:mm", defaulting to "09:00"; the two parts set hour and minute while seconds
		// and milliseconds stay as read from the clock.
		String timeStr = new AppSettings(context).getString("notify_time", "09:00");
		String[] splitted = timeStr.split(":");
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
		
		// set next day, if time is passed
		if(cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DATE, 1);
		}
		
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

		Time time = new Time();
		time.set(cal.getTimeInMillis());
		ThingsToDoUtils.log("Reminder: next alarm set: " + time.format2445());
	}

	/**
	 * Set alarm for repetition check,
	 * will be started at 0:00:02.
	 * @param context
	 */
	private static void setNextRepetitionCheck(Context context, AlarmManager am) {
		Intent intent = new Intent(context, Receiver.class);
		
		intent.setAction("jp.ne.tordavel.things.action.REPETITION_CHECK");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Next midnight plus two seconds, e.g. at 15:42 on the 31st it gives 00:00:02 on the 1st
		// of the next month, since adding a day rolls the month.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.SECOND, 2);
		cal.set(Calendar.MILLISECOND, 0);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

		Time time = new Time();
		time.set(cal.getTimeInMillis());
		ThingsToDoUtils.log("Repetition check: next alarm set: " + time.format2445());
	}

}
