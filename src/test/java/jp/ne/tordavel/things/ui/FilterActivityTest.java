/*
 * Seeds an Inbox and a Work list with seven tasks, open and completed, with and without due dates.
 * It then checks the rows that FilterActivity shows for each of its seven filters under title
 * sort, and per list on the ViewPager pages. It also checks that a new instance still sorts by
 * title, that ticking a row completes the task and drops it from the page, and that tapping a row
 * starts TaskInfoActivity with the task, list and sort extras. The second test checks that a new
 * intent on a running screen switches it to another list.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
	/**
	 * days is an offset from today, and null leaves the task with no due date. done marks the task
	 * COMPLETED before it is saved.
	 */
	static MTask task(String title, MTaskList l, Integer days, boolean done) {
		MTask t = new MTask();
		t.setTitle(title);
		t.setTasklistId(l.getId());
		if (days != null) {
			Time due = ThingsToDoUtils.today();
			due.monthDay += days;
			due.normalize(true);
			t.setDue(due);
		}
		if (done) t.setStatus(MTaskStatus.COMPLETED);
		t.save(RuntimeEnvironment.getApplication());
		return t;
	}

	/**
	 * Reads the current page's list through the activity's mCurrentView field and returns each
	 * title followed by a comma; an empty list gives "".
	 */
	static String rows(FilterActivity a) {
		ListView lv = (ListView) a.mCurrentView.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) sb.append(((MTask) lv.getItemAtPosition(i)).getTitle()).append(',');
		return sb.toString();
	}

	/**
	 * item is a position in the AlertDialog that the button just opened.
	 */
	static void pick(FilterActivity a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	/**
	 * Expected rows for filter positions 0 to 6 in title order. For example, position 0 holds only
	 * the tasks due today (0) and overdue (-3). Position 5 holds the two completed tasks, and
	 * position 6 all five open ones.
	 */
	static final String[] BY_FILTER = { "Buy milk,Old,", "Call Ann,Zap,", "Read,",
			"Buy milk,Call Ann,Old,Zap,", "Old,", "Filed,Sent,", "Buy milk,Call Ann,Old,Read,Zap," };

	@Test
	public void filtersSortTickAndOpen() {
		MTaskList inbox = EditTaskActivityTest.list("Inbox"), work = EditTaskActivityTest.list("Work");
		task("Read", work, null, false);
		task("Zap", inbox, 5, false);
		task("Old", inbox, -3, false);
		MTask milk = task("Buy milk", inbox, 0, false);
		task("Call Ann", work, 3, false);
		task("Sent", inbox, null, true);
		task("Filed", work, 1, true);

		FilterActivity a = Robolectric.buildActivity(FilterActivity.class).setup().get();
		pick(a, R.id.sort_button, 5); // title
		for (int f = 0; f < 7; f++) {
			pick(a, R.id.type_button, f);
			assertEquals(BY_FILTER[f], rows(a));
		}
		ViewPager pager = (ViewPager) a.findViewById(R.id.switcher);
		// Page 1 shows Inbox and page 2 Work, and the activity title follows the page.
		pager.setCurrentItem(1);
		assertEquals("Inbox: Buy milk,Old,Zap,", a.getTitle() + ": " + rows(a));
		pager.setCurrentItem(2);
		assertEquals("Work: Call Ann,Read,", a.getTitle() + ": " + rows(a));
		// The filter applies within the current page: "Read" has no date, so only "Call Ann" is
		// left.
		pick(a, R.id.type_button, 3); // scheduled, on the Work page
		assertEquals("Call Ann,", rows(a));

		// the sort is remembered; tick "Buy milk" on the Inbox page, then tap "Old"
		a = Robolectric.buildActivity(FilterActivity.class).setup().get();
		// The fresh instance lists all five open tasks in title order, which needs the title sort
		// chosen above to be kept.
		assertEquals(BY_FILTER[6], rows(a));
		pager = (ViewPager) a.findViewById(R.id.switcher);
		pager.setCurrentItem(1);
		// Lets posted page-change work run before mCurrentView is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.mCurrentView.findViewById(R.id.list);
		// Row 0 on Inbox is "Buy milk", the first in title order.
		lv.getChildAt(0).findViewById(R.id.check).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MTask.findById(a, milk.getId()).isCompleted());
		assertEquals("Inbox: Old,Zap,", a.getTitle() + ": " + rows(a));
		shadowOf(Looper.getMainLooper()).idle();
		// After the tick, "Old" has moved up to row 0.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("Old", MTask.findById(a, info.getLongExtra("taskId", 0)).getTitle());
		assertEquals(inbox.getId(), info.getLongExtra("taskListId", 0));
		assertEquals("TITLE", info.getStringExtra("sort"));
	}

	@Test
	public void newIntentOnOpenScreenShowsItsList() {
		MTaskList inbox = EditTaskActivityTest.list("Inbox"), work = EditTaskActivityTest.list("Work");
		task("Read", work, null, false);
		task("Zap", inbox, null, false);
		// The taskListId extra opens the screen on that list.
		ActivityController<FilterActivity> c = Robolectric.buildActivity(FilterActivity.class,
				new Intent().putExtra("taskListId", inbox.getId())).setup();
		assertEquals("Inbox: Zap,", c.get().getTitle() + ": " + rows(c.get()));
		c.newIntent(new Intent().putExtra("taskListId", work.getId())); // singleTop: a widget tap
		assertEquals("Work: Read,", c.get().getTitle() + ": " + rows(c.get()));
	}
}
