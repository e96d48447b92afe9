/*
 * Worker thread body that turns active repetitions into tasks. It compares each repetition's next
 * creation date with today as local Julian day numbers, and for each one due on or before today it
 * saves a task with that repetition's list, title and next due date, linked by repetition id. It
 * then writes a CREATED log with the task id and calls proceed on the repetition. The tasks made
 * during the run are collected in createdTasks.
 */
package jp.ne.tordavel.things.service;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;

import com.cytalia.tools.task.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;
import jp.ne.tordavel.things.model.MRepetitionLog;
import jp.ne.tordavel.things.model.MTask;

public class RepetitionTaskWorker extends WorkerThread {
	/**
	 * Grows during main; getCreatedTasks returns this same list.
	 */
	private List<MTask> createdTasks = new ArrayList<MTask>();
	
	public RepetitionTaskWorker(Context context, Handler handler, WorkerListener listener) {
		super(context, handler, "RepetitionTaskWorker", listener);
	}

	/* (non-Javadoc)
	 * @see com.cytalia.tools.task.WorkerThread#main()
	 */
	@Override
	protected void main() throws InterruptedException {
		List<MRepetition> repetitions = MRepetition.findAllActive(getContext());
		
		Time t = new Time();
		t.set(System.currentTimeMillis());
		t.normalize(false);
		// Julian day numbers drop the time of day, so a creation date anywhere in today counts as
		// due.
		int now = Time.getJulianDay(t.toMillis(false), t.gmtoff);
		
		for(MRepetition r: repetitions) {
			// The due date is read before proceed runs, so the new task takes the value from
			// before that call.
			Time due = r.getNextDueDate();
			int create = Time.getJulianDay(r.getNextCreateDate().toMillis(false), r.getNextCreateDate().gmtoff);
			
			// E.g. creation day 2460100 with today 2460100 or later creates a task; each
			// repetition yields at most one task per run.
			if(create <= now) {
				MTask task = new MTask();
				
				task.setTasklistId(r.getTasklistId());
				task.setTitle(r.getTitle());
				task.setDue(due);
				task.setRepetitionId(r.getId());
				
				// Saved before the log entry so the log records the id the task has after saving.
				task.save(getContext());
				
				ThingsToDoUtils.log("new task created: " + task.getId() + " " + task.getTitle());
				
				r.addLog(getContext(), MRepetitionLog.LogType.CREATED, "", task.getId());
				r.proceed(getContext());
				
				createdTasks.add(task);
			}
		}
	}

	/**
	 * @return the createdTasks
	 */
	public List<MTask> getCreatedTasks() {
		return createdTasks;
	}
}
