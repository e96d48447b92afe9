/*
 * Covers the repetition screens end to end. It creates repetitions through EditRepetitionActivity
 * from the list's add button and edits one through RepetitionInfoActivity. It checks the current
 * and next due dates shown in list rows, and that delete, after confirmation, removes logs and
 * unlinks tasks. It checks that the check button creates due tasks and reports the result in a
 * toast, that the info screen lists history, and that bad numbers keep the editor open. Every test
 * starts from the Inbox saved in @Before; fixture adds two ready-made repetitions to it.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.View;
import android.widget.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.*;
import jp.ne.tordavel.things.model.MRepetition.IntervalType;
import jp.ne.tordavel.things.model.MRepetition.RepetitionType;

@RunWith(RobolectricTestRunner.class)
public class RepetitionsActivityTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh unsaved MTaskList here.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private MTaskList inbox = new MTaskList();

	/**
	 * Saving before each test gives inbox the id that the fixtures and assertions use.
	 */
	@Before
	public void inbox() {
		inbox.setTitle("Inbox");
		inbox.save(ctx);
	}

	/**
	 * Today shifted by the given number of days; negative values work too, because normalize
	 * carries them back.
	 */
	public static Time day(int days) {
		Time t = ThingsToDoUtils.today();
		t.monthDay += days;
		t.normalize(true);
		return t;
	}

	public static int jday(Time t) {
		return Time.getJulianDay(t.toMillis(false), t.gmtoff);
	}

	/** Pay rent: monthly, keep cycle, due today; Water plants: weekly, 2 preparation days, due in 5 days */
	static MRepetition[] fixture(Context c, long listId) {
		// Index 0 and 1 pick each field. preparation days i * 2 gives 0 and 2, and the basis due
		// date day(i * 5) gives today and five days ahead.
		MRepetition[] r = { new MRepetition(), new MRepetition() };
		for (int i = 0; i < 2; i++) {
			r[i].setTitle(i == 0 ? "Pay rent" : "Water plants");
			r[i].setTasklistId(listId);
			r[i].setType(i == 0 ? RepetitionType.KEEP_CYCLE : RepetitionType.KEEP_INTERVAL);
			r[i].setIntervalType(i == 0 ? IntervalType.MONTHS : IntervalType.WEEKS);
			r[i].setPreparationDays(i * 2);
			r[i].setBasisDueDate(day(i * 5));
			r[i].save(c);
		}
		return r;
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views are ready to use.
	 */
	private <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private RepetitionsActivity list() {
		return open(RepetitionsActivity.class, null);
	}

	/**
	 * Takes whatever the given activity last started, so the caller must have just clicked
	 * something that starts the editor.
	 */
	private EditRepetitionActivity next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return open(EditRepetitionActivity.class, i);
	}

	/**
	 * type and interval are spinner positions, not enum values; prep is typed as given, so "" can
	 * test validation.
	 */
	private void fill(EditRepetitionActivity e, String title, int type, int interval, String prep) {
		((EditText) e.findViewById(R.id.title)).setText(title);
		((Spinner) e.findViewById(R.id.repetition_type)).setSelection(type);
		((Spinner) e.findViewById(R.id.interval_type)).setSelection(interval);
		((EditText) e.findViewById(R.id.preparation_days)).setText(prep);
	}

	@Test
	public void editRepetition() {
		EditRepetitionActivity e = next(click(list(), R.id.add));
		// Spinner position 1 and interval position 2 are later checked to be KEEP_CYCLE and
		// MONTHS.
		fill(e, "Pay rent", 1, 2, "0");
		// Runs the posted spinner callbacks so the summary text has been updated before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ctx.getString(R.string.message_keep_cycle), text(e, R.id.repetition_summary));
		// isFinishing after finish means the input passed the checks and the editor closed.
		assertTrue(click(e, R.id.finish).isFinishing());

		e = next(click(list(), R.id.add));
		fill(e, "Water plants", 2, 1, "2");
		click(e, R.id.basis_due_date);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cytalia.tools.R.id.grid);
		// Same scan as in the other tests: items from position 7 on are compared by Julian day
		// with five days ahead.
		for (int p = 7; p < grid.getCount(); p++) {
			if (jday((Time) grid.getItemAtPosition(p)) == jday(day(5))) grid.performItemClick(null, p, 0);
		}
		assertEquals(ThingsToDoUtils.formatLongDate(ctx, day(5)), text(e, R.id.basis_due_date));
		click(e, R.id.finish);

		// Expected in creation order: "Pay rent" at 0 and "Water plants" at 1.
		MRepetition rent = MRepetition.findAllActive(ctx).get(0), plants = MRepetition.findAllActive(ctx).get(1);
		assertEquals(RepetitionType.KEEP_CYCLE, rent.getType());
		assertEquals(IntervalType.MONTHS, rent.getIntervalType());
		// No date was picked for "Pay rent", and its next due date is expected to be today.
		assertEquals(jday(day(0)), jday(rent.getNextDueDate()));
		assertEquals(inbox.getId(), rent.getTasklistId());
		assertEquals(IntervalType.WEEKS, plants.getIntervalType());
		assertEquals(2, plants.getPreparationDays());
		assertEquals(jday(day(5)), jday(plants.getBasisDueDate()));

		// edit: the list row opens Repetition info, whose edit button opens the editor with the Uri
		RepetitionsActivity l = list();
		ListView lv = (ListView) l.findViewById(R.id.list);
		// Row 0 is "Pay rent".
		lv.performItemClick(null, 0, 0);
		Activity info = open(RepetitionInfoActivity.class, shadowOf(l).getNextStartedActivity());
		e = next(click(info, R.id.edit));
		assertEquals("Pay rent", text(e, R.id.title));
		((EditText) e.findViewById(R.id.title)).setText("Pay the rent");
		click(e, R.id.finish);
		assertEquals("Pay the rent", MRepetition.findAllActive(ctx).get(0).getTitle());
		// The edit updated the existing row, so the count stays at two.
		assertEquals(2, MRepetition.findAllActive(ctx).size());
	}

	@Test
	public void listShowsDuesAndDeleteRemovesLogs() {
		MRepetition rent = fixture(ctx, inbox.getId())[0];
		// A task linked to the rent repetition, with a CREATED log, gives the repetition a current
		// task to show.
		MTask task = new MTask();
		task.setTitle("Pay rent");
		task.setTasklistId(inbox.getId());
		task.setDue(day(0));
		task.setRepetitionId(rent.getId());
		task.save(ctx);
		rent.addLog(ctx, MRepetitionLog.LogType.CREATED, "", task.getId());

		RepetitionsActivity l = list();
		ListView lv = (ListView) l.findViewById(R.id.list);
		assertEquals(2, lv.getCount());
		// A null convertView makes the adapter build a fresh row for the given position.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Current: " + ThingsToDoUtils.formatLongDate(ctx, day(0)), text(row, R.id.current_due_date));
		assertEquals("Next: " + ThingsToDoUtils.formatLongDate(ctx, day(0)), text(row, R.id.next_due_date));
		row = lv.getAdapter().getView(1, null, lv);
		// "Water plants" has no linked task, so its current field reads "No tasks" and its next
		// date is five days ahead.
		assertEquals("Current: No tasks", text(row, R.id.current_due_date));
		assertEquals("Next: " + ThingsToDoUtils.formatLongDate(ctx, day(5)), text(row, R.id.next_due_date));

		// The anonymous RoboMenuItem returns this info, so the activity can tell which repetition
		// the menu was opened for: position 0 with the rent's id.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, rent.getId());
		l.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
		});
		ShadowAlertDialog dlg = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Pay rent: Delete this repetition?", dlg.getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted list refresh run before the count is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, lv.getCount());
		assertEquals(1, MRepetition.findAllActive(ctx).size());
		assertEquals(0, rent.findLogs(ctx).size());
		// reload rereads the row: the task is kept, but its repetition id is now 0.
		task.reload(ctx);
		assertEquals(0, task.getRepetitionId());
	}

	@Test
	public void checkCreatesDueTasks() throws Exception {
		MRepetition[] r = fixture(ctx, inbox.getId());
		RepetitionsActivity l = list();
		// Only "Pay rent" is expected: it is due today with no preparation days, while "Water
		// plants" is five days out with two.
		assertEquals("1 task(s) created", check(l));
		List<MTask> tasks = MTask.findAll(ctx, inbox.getId(), true, null);
		assertEquals(1, tasks.size());
		assertEquals("Pay rent", tasks.get(0).getTitle());
		assertEquals(jday(day(0)), jday(tasks.get(0).getDue()));
		assertEquals(MRepetitionLog.LogType.CREATED, r[0].findLogs(ctx).get(0).getLogType());
		// The expected date is built the same way, month plus one and then normalize, so Jan 31
		// gives Mar 3 in a non-leap year.
		Time month = day(0);
		month.month++;
		month.normalize(true);
		assertEquals(jday(month), jday(MRepetition.findAllActive(ctx).get(0).getNextDueDate()));
		assertEquals(jday(day(5)), jday(MRepetition.findAllActive(ctx).get(1).getNextDueDate()));
		// A second run finds the rent task already created for this cycle.
		assertEquals("No new tasks", check(l));
	}

	/**
	 * Waits for the background result by polling up to 100 times at 50 ms, about five seconds in
	 * all. Each turn idles the main looper until the latest toast text changes; if it never
	 * changes, the unchanged text is returned.
	 */
	private String check(RepetitionsActivity l) throws InterruptedException {
		click(l, R.id.check);
		String started = ShadowToast.getTextOfLatestToast();
		for (int i = 0; i < 100 && started.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void infoShowsFieldsAndLogs() throws Exception {
		MRepetition rent = fixture(ctx, inbox.getId())[0];
		// Running the check first creates the task and its CREATED log for the info screen to
		// show.
		check(list());
		MTask task = MTask.findAll(ctx, inbox.getId(), true, null).get(0);

		Activity a = open(RepetitionInfoActivity.class, new Intent().setData(rent.getUri()));
		assertEquals("Pay rent", text(a, R.id.title));
		assertEquals("Inbox", text(a, R.id.tasklist));
		assertEquals("Keep cycle", text(a, R.id.repetition_type));
		assertEquals("1 Months", text(a, R.id.interval_type));
		assertEquals("0", text(a, R.id.preparation_days));
		assertEquals(ThingsToDoUtils.formatLongDate(ctx, day(0)), text(a, R.id.current_due_date));
		assertEquals("Created ", history(a));

		// Completing the task and then reopening it should leave three history entries. The regex
		// accepts any order but requires both Done and Canceled.
		task.setStatus(MTaskStatus.COMPLETED);
		task.save(ctx);
		task.setStatus(MTaskStatus.NEEDS_ACTION);
		task.save(ctx);
		a = open(RepetitionInfoActivity.class, new Intent().setData(rent.getUri()));
		String h = history(a);
		assertTrue(h, h.matches("(Created |Done |Canceled ){3}") && h.contains("Done") && h.contains("Canceled"));
	}

	/**
	 * No separator is added, so the spaces in the expected strings must come from the message
	 * texts themselves.
	 */
	private String history(Activity a) {
		LinearLayout h = (LinearLayout) a.findViewById(R.id.history_frame);
		String s = "";
		for (int i = 0; i < h.getChildCount(); i++) s += text(h.getChildAt(i), R.id.message);
		return s;
	}

	/**
	 * Accepts an Activity or a View; any other object fails the cast.
	 */
	private static String text(Object o, int id) {
		View v = o instanceof Activity ? ((Activity) o).findViewById(id) : ((View) o).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * Returns the same activity so calls can be chained, as in next(click(list(), R.id.add)).
	 */
	private static <T extends Activity> T click(T a, int id) {
		a.findViewById(id).performClick();
		return a;
	}

	@Test
	public void emptyOrZeroNumberKeepsEditorOpen() {
		EditRepetitionActivity e = next(click(list(), R.id.add));
		fill(e, "Pay rent", 1, 2, "");
		// A blank preparation field must keep the editor open and show the toast.
		assertFalse(click(e, R.id.finish).isFinishing());
		assertEquals("Enter an interval of 1 or more and the preparation days.", ShadowToast.getTextOfLatestToast());
		fill(e, "Pay rent", 1, 2, "0");
		((EditText) e.findViewById(R.id.interval_quantity)).setText("0");
		assertFalse(click(e, R.id.finish).isFinishing());
		assertEquals(0, MRepetition.findAllActive(ctx).size());
	}

	@Test
	public void keepIntervalHelpSaysIntervalCountsFromCreation() {
		EditRepetitionActivity e = next(click(list(), R.id.add));
		// Uses the enum ordinal as the spinner position, which works only while the spinner
		// follows the enum order.
		fill(e, "Water plants", RepetitionType.KEEP_INTERVAL.ordinal(), 1, "0");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The next due date is the interval after the day the task is created.", text(e, R.id.repetition_summary));
	}
}
