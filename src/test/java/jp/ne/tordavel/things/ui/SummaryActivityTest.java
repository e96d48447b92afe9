/*
 * Opens SummaryActivity and checks that it creates the Inbox list and lays out the Today, Next,
 * Pending and Completed balloons. Each balloon's count must match the seeded tasks, and a tap must
 * open FilterActivity with that filter. The add, lists and all-tasks buttons must start their
 * screens with no filter extra.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {
	/**
	 * due may be null, which gives a task with no date.
	 */
	static void task(Context a, long list, String title, Time due, MTaskStatus status) {
		MTask t = new MTask();
		t.setTasklistId(list);
		t.setTitle(title);
		t.setDue(due);
		t.setStatus(status);
		t.save(a);
	}

	private static String next(SummaryActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// For jp.ne.tordavel.things.ui.FilterActivity the short name is ".ui.FilterActivity", and
		// substring(4) gives "FilterActivity". A missing extra prints as "null".
		return i.getComponent().getShortClassName().substring(4) + ":" + i.getStringExtra("filter");
	}

	@Test
	public void balloonsCountTasksAndOpenTheirFilters() {
		// the framework clock (Time.setToNow) starts at 1970 in Robolectric; the app also reads System.currentTimeMillis
		SummaryActivity a = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		// On this first start the screen is expected to have created the Inbox list with the FLAG
		// icon.
		MTaskList inbox = MTaskList.findAll(a).get(0);
		assertEquals("Inbox", inbox.getTitle());
		assertEquals(MTaskList.Icon.FLAG, inbox.getIcon());

		Time today = ThingsToDoUtils.today(), later = ThingsToDoUtils.today();
		later.monthDay += 3;
		later.normalize(true);
		long id = inbox.getId();
		task(a, id, "today", today, MTaskStatus.NEEDS_ACTION);
		task(a, id, "done today", today, MTaskStatus.COMPLETED);
		task(a, id, "later 1", later, MTaskStatus.NEEDS_ACTION);
		task(a, id, "later 2", later, MTaskStatus.NEEDS_ACTION);
		for (int i = 0; i < 3; i++) task(a, id, "no date", null, MTaskStatus.NEEDS_ACTION);
		// Lets the posted balloon refresh and layout run before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup balloons = (ViewGroup) a.findViewById(R.id.balloon_frame);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < balloons.getChildCount(); i++) {
			ViewGroup b = (ViewGroup) balloons.getChildAt(i);
			// A height of 0 would mean the balloon was never laid out.
			assertTrue("balloon " + i + " is laid out with no height", b.getHeight() > 0);
			seen.append(((TextView) b.findViewById(R.id.title)).getText()).append('=')
				.append(((TextView) b.findViewById(R.id.count)).getText()).append(' ');
			b.findViewById(R.id.frame).performClick();
			seen.append(next(a)).append(' ');
		}
		// The expected counts: Today 1, because the completed task due today is left out; Next 2;
		// Pending 3, the tasks with no date; Completed 1.
		assertEquals("Today=1 FilterActivity:TODAY Next=2 FilterActivity:NEXT "
				+ "Pending=3 FilterActivity:PENDING Completed=1 FilterActivity:COMPLETED ", seen.toString());

		a.findViewById(R.id.add_button).performClick();
		assertEquals("EditTaskActivity:null", next(a));
		a.findViewById(R.id.tasklists_button).performClick();
		assertEquals("TaskListsActivity:null", next(a));
		a.findViewById(R.id.all_tasks_button).performClick();
		assertEquals("FilterActivity:null", next(a));
	}
}
