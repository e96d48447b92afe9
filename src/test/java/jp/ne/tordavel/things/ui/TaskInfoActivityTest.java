/*
 * Opens TaskInfoActivity on three Inbox tasks, paged in title order, and works on the "Call Ann"
 * page. It sets the due date with the quick buttons and the picker, ticks the task, and moves it
 * to Work. It moves to the next page, opens the editor, and checks that the info screen finishes.
 * It then deletes a task already marked as synced and checks, through the content provider, that
 * its row stays with the sync action "delete".
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;

@RunWith(RobolectricTestRunner.class)
public class TaskInfoActivityTest {
	/**
	 * The extras set the pager's contents: all tasks sorted by title, with completed ones left
	 * out.
	 */
	private TaskInfoActivity open(MTask t) {
		return Robolectric.buildActivity(TaskInfoActivity.class, new Intent().putExtra("taskId", t.getId())
				.putExtra("filter", "ALL").putExtra("sort", "TITLE").putExtra("includeCompleted", false)).setup().get();
	}

	/**
	 * The pager holds more than one child page, so this finds the one whose task title matches the
	 * current index in title order. It returns null if none matches.
	 */
	private static TaskInfoView page(TaskInfoActivity a) {
		ViewPager p = (ViewPager) a.findViewById(R.id.switcher);
		for (int i = 0; i < p.getChildCount(); i++) {
			TaskInfoView v = (TaskInfoView) p.getChildAt(i);
			if (v.getTask().getTitle().equals(new String[] { "Buy milk", "Call Ann", "Pay rent" }[p.getCurrentItem()])) return v;
		}
		return null;
	}

	/**
	 * Both "today" and a cleared date give 0, so the clear step is checked again for a null due
	 * date.
	 */
	private static int dueDay(TaskInfoView v, int button) {
		v.findViewById(button).performClick();
		Time due = MTask.findById(v.getContext(), v.getTask().getId()).getDue();
		return due == null ? 0 : EditTaskActivityTest.jday(due) - EditTaskActivityTest.jday(ThingsToDoUtils.today());
	}

	@Test
	public void pageDueDoneMoveEditDelete() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Time.setToNow's clock = the app's
		MTaskList inbox = EditTaskActivityTest.list("Inbox");
		EditTaskActivityTest.list("Work");
		MTask milk = FilterActivityTest.task("Buy milk", inbox, null, false);
		MTask ann = FilterActivityTest.task("Call Ann", inbox, null, false);
		FilterActivityTest.task("Pay rent", inbox, null, false);

		// Opening on "Call Ann" puts the pager at index 1.
		TaskInfoActivity a = open(ann);
		TaskInfoView v = page(a);
		assertEquals("Call Ann", ((android.widget.TextView) v.findViewById(R.id.title)).getText().toString());
		assertEquals(0, dueDay(v, R.id.today));
		assertEquals(1, dueDay(v, R.id.tomorrow));
		assertEquals(7, dueDay(v, R.id.next_week));
		assertEquals(0, dueDay(v, R.id.clear));
		assertEquals(null, MTask.findById(a, ann.getId()).getDue());
		v.findViewById(R.id.due).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cytalia.tools.R.id.grid);
		Time day = ThingsToDoUtils.today();
		day.monthDay += 2;
		day.normalize(true);
		// Same scan as in the editor test: items from position 7 on are compared by Julian day
		// with two days ahead.
		for (int i = 7; i < grid.getCount(); i++)
			if (EditTaskActivityTest.jday((Time) grid.getItemAtPosition(i)) == EditTaskActivityTest.jday(day))
				shadowOf(grid).performItemClick(i);
		assertEquals(2, EditTaskActivityTest.jday(MTask.findById(a, ann.getId()).getDue()) - EditTaskActivityTest.jday(ThingsToDoUtils.today()));

		v.findViewById(R.id.check).performClick();
		assertTrue(MTask.findById(a, v.getTask().getId()).isCompleted());
		v.findViewById(R.id.tasklist).performClick();
		// Item 1 is the second list saved, Work.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		MTask moved = MTask.findById(a, v.getTask().getId());
		assertEquals("Call Ann/Work/true", moved.getTitle() + "/" + moved.getTaskList(a).getTitle() + "/" + moved.isCompleted());
		// The move changed the task's list without copying it, so there are still three tasks.
		assertEquals(3, MTask.findAll(a, 0, true, null).size());
		assertEquals("Work", ((Button) v.findViewById(R.id.tasklist)).getText().toString());

		// the next page, then edit
		((ViewPager) a.findViewById(R.id.switcher)).setCurrentItem(2);
		a.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Pay rent", MTask.findById(a, edit.getLongExtra("taskId", 0)).getTitle());
		assertTrue(a.isFinishing());

		// delete a task that was synced: asks, then it is kept only as a delete for the sync
		milk.syncCompleted(a);
		a = open(milk);
		a.findViewById(R.id.delete).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Buy milk: Delete this task?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Task deleted", ShadowToast.getTextOfLatestToast());
		// Only two tasks are listed now, yet the row is still found by its Uri with sync_action
		// set to "delete".
		assertEquals(2, MTask.findAll(a, 0, true, null).size());
		Cursor c = a.getContentResolver().query(milk.getUri(), new String[] { "sync_action" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("delete", c.getString(0));
		c.close();
	}
}
