/*
 * Runs when the reminder alarm fires: if notifications are on, it posts a notification for today's
 * tasks and may vibrate. In both branches it calls Receiver.setNextAlarm before stopSelf, so the
 * alarms are set again even when notifications are off. The task query and the rest of the work
 * run on a plain thread started from onCreate.
 */
package jp.ne.tordavel.things.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.List;

import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;

public class ReminderService extends Service {

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		boolean usenotification = new AppSettings(this).getBoolean("use_notification", true);
		log("use notification: " + usenotification);
		
		if(!usenotification) {
			Receiver.setNextAlarm(this);
			stopSelf();
			log("stop");
		} else {
			// The database query and notification run off the main thread that calls onCreate.
			Thread th = new Thread() {
				public void run() {
					doMain();
				}
			};
			th.start();
		}
	}

	/**
	 * take action in a new thread
	 */
	private void doMain() {
		log("start");
		List<MTask> tasks = MTask.findAllToday(this, 0L, false, "due");
		if(tasks.size() > 0) {
			AppSettings settings = new AppSettings(this);

			ThingsToDoUtils.notifyTask(this, tasks);

			if(settings.getBoolean("notify_vibration", false)) {
				Vibrator vb = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				// The first value is the delay before vibrating, then on and off times alternate:
				// wait 300 ms, buzz 300, pause 300, buzz 300; -1 plays it once.
				long[] pattern = new long[]{300, 300, 300, 300};
				vb.vibrate(pattern, -1);
			}
		}

		Receiver.setNextAlarm(this);
		stopSelf();
		log("stop");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("destroy");
	}

	private void log(String msg) {
		ThingsToDoUtils.log("ReminderService: " + msg);
	}

}
