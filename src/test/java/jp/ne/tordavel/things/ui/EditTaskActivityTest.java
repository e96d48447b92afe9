/*
 * Drives the task editor under Robolectric and checks the saved rows. A new task takes the list
 * and due date that were picked, and an existing task opened by id is updated in place. An
 * ACTION_EDIT intent forwarded by StartupActivity carries its exact due time into the task. The
 * steps form one sequence: later assertions index tasks by _id order, so they rely on the rows
 * saved earlier.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;

@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {
	/**
	 * Saves a new task list so it gets an id that assertions can compare; the other test classes
	 * reuse this helper.
	 */
	static MTaskList list(String title) {
		MTaskList l = new MTaskList();
		l.setTitle(title);
		l.save(RuntimeEnvironment.getApplication());
		return l;
	}

	/**
	 * Compares dates by Julian day under the Time's own GMT offset, so two Times on the same
	 * calendar day give the same number whatever their hour.
	 */
	static int jday(Time t) {
		return Time.getJulianDay(t.toMillis(false), t.gmtoff);
	}

	/**
	 * setup() runs the activity through create, start and resume before the fields are filled in.
	 * A negative listPos leaves the spinner on its default list.
	 */
	private Activity edit(Intent in, String title, int listPos) {
		Activity a = Robolectric.buildActivity(EditTaskActivity.class, in).setup().get();
		((EditText) a.findViewById(R.id.title)).setText(title);
		if (listPos >= 0) ((Spinner) a.findViewById(R.id.tasklist)).setSelection(listPos);
		return a;
	}

	@Test
	public void addEditAndEditFromStartup() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the picker's clock = the app's
		Context ctx = RuntimeEnvironment.getApplication();
		MTaskList inbox = list("Inbox"), work = list("Work");
		Time tomorrow = ThingsToDoUtils.today();
		// normalize(true) carries the overflow into the month and year, so Jan 31 becomes Feb 1.
		tomorrow.monthDay++;
		tomorrow.normalize(true);

		// "Buy milk": the due button opens the picker, tap tomorrow's cell
		Activity a = edit(new Intent(), "Buy milk", -1);
		a.findViewById(R.id.due).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) picker.findViewById(com.cytalia.tools.R.id.grid);
		// Only items from position 7 on are read as Time; the click lands on the cell whose Julian
		// day equals tomorrow's.
		for (int i = 7; i < grid.getCount(); i++)
			if (jday((Time) grid.getItemAtPosition(i)) == jday(tomorrow)) shadowOf(grid).performItemClick(i);
		a.findViewById(R.id.finish).performClick();
		// "Call Ann": no date, the second list picked in the spinner
		edit(new Intent(), "Call Ann", 1).findViewById(R.id.finish).performClick();

		// Sorting by _id maps save order to index, so index 0 is "Buy milk" and index 1 is "Call
		// Ann".
		List<MTask> tasks = MTask.findAll(ctx, 0, true, "_id");
		assertEquals(2, tasks.size());
		// "Buy milk" kept the spinner's default, which is expected to be the first list saved.
		assertEquals(inbox.getId(), tasks.get(0).getTasklistId());
		assertEquals(jday(tomorrow), jday(tasks.get(0).getDue()));
		assertEquals(work.getId(), tasks.get(1).getTasklistId());
		assertEquals(null, tasks.get(1).getDue());

		// edit the title
		a = edit(new Intent().putExtra("taskId", tasks.get(1).getId()), "Call Ann back", -1);
		a.findViewById(R.id.finish).performClick();
		MTask ann = MTask.findById(ctx, tasks.get(1).getId());
		assertEquals("Call Ann back", ann.getTitle());
		assertEquals(work.getId(), ann.getTasklistId());

		// EDIT intent with a due date, after a first start
		new AppSettings(ctx).startupCheck();
		// Two days of 86,400,000 ms each are added to tomorrow's millis.
		long due = tomorrow.toMillis(false) + 2 * 86400000L;
		Activity s = Robolectric.buildActivity(StartupActivity.class,
				new Intent(Intent.ACTION_EDIT).putExtra("due", due)).setup().get();
		// Feeds the intent StartupActivity started into the editor, so the forwarding of the "due"
		// extra is part of the test.
		a = edit(shadowOf(s).getNextStartedActivity(), "Dentist", -1);
		a.findViewById(R.id.finish).performClick();
		tasks = MTask.findAll(ctx, 0, true, "_id");
		assertEquals("Dentist", tasks.get(2).getTitle());
		// Compared in exact milliseconds rather than by day, so the time of day must survive the
		// trip.
		assertEquals(due, tasks.get(2).getDue().toMillis(false));
	}
}
