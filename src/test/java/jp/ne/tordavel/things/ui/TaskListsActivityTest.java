/*
 * Robolectric tests that drive the task-list screen and its editor through real views. Each test
 * saves lists and tasks into the app's storage and builds the activity. It then reads the rendered
 * rows back as text with rows, taps rows or context-menu items with menu, and checks the started
 * intents, dialogs and stored data. The helpers keep no state of their own. They rely on a dialog
 * having just been opened before the latest one is read, and on the main looper being idled before
 * views are read.
 */
package jp.ne.tordavel.things.ui;

import static jp.ne.tordavel.things.ui.SummaryActivityTest.task;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskListsActivityTest {
	/**
	 * Idles the main looper first so that queued main-thread work runs before the rows are read.
	 * It then joins each laid-out row's title and summary as title=summary plus a space: Inbox
	 * with two open tasks and Work with one give "Inbox=2 Work=1 ", and no rows give an empty
	 * string.
	 */
	static String rows(ListView lv) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			s.append(((TextView) r.findViewById(R.id.title)).getText()).append('=')
				.append(((TextView) r.findViewById(R.id.summary)).getText()).append(' ');
		}
		return s.toString();
	}

	/** long-presses row pos and picks item (0 edit, 1 delete) of its context menu */
	static void menu(ListView lv, int pos, int item) {
		// The context menu appears as the latest alert dialog, so clickOnItem picks the entry by
		// its index.
		lv.showContextMenuForChild(lv.getChildAt(pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Saving assigns the id that the tests pass to tasks and intents.
	 */
	static MTaskList list(Context c, String title) {
		MTaskList l = new MTaskList();
		l.setTitle(title);
		l.save(c);
		return l;
	}

	@Test
	public void listsShowOpenCountsOpenEditAndDelete() {
		Context c = RuntimeEnvironment.getApplication();
		long inbox = list(c, "Inbox").getId(), work = list(c, "Work").getId();
		task(c, inbox, "a", null, MTaskStatus.NEEDS_ACTION);
		task(c, inbox, "b", null, MTaskStatus.NEEDS_ACTION);
		task(c, work, "c", null, MTaskStatus.NEEDS_ACTION);
		task(c, work, "d", null, MTaskStatus.COMPLETED);
		TaskListsActivity a = Robolectric.buildActivity(TaskListsActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.list);
		// Only tasks needing action are counted: Work holds c and the completed d but shows 1.
		assertEquals("Inbox=2 Work=1 ", rows(lv));

		// The filter screen takes the key taskListId while the editor below takes tasklistId; the
		// two keys differ in case and each is checked as written.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(work, i.getLongExtra("taskListId", 0));
		menu(lv, 1, 0);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTasklistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(work, i.getLongExtra("tasklistId", 0));

		menu(lv, 1, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message counts 1 task although Work holds c and d, which matches the open count in
		// its row.
		assertEquals("Delete this task list and its 1 task(s)?", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Inbox=2 ", rows(lv));

		// With Inbox as the only list left, delete shows a refusal instead of a confirmation, and
		// storage still holds one list.
		menu(lv, 0, 1);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The last task list cannot be deleted.", shadowOf(d).getMessage());
		assertEquals(1, MTaskList.findAll(c).size());
	}

	/** taps cell pos of the dialog just opened; returns what the cell holds */
	static Object pick(int gridId, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		GridView g = (GridView) ShadowDialog.getLatestDialog().findViewById(gridId);
		g.performItemClick(g.getChildAt(pos), pos, pos);
		return g.getItemAtPosition(pos);
	}

	/**
	 * Checks that the title field shows the old title (empty for a new list) and types the new
	 * one; the caller must still click finish to save.
	 */
	static EditTasklistActivity edit(Intent i, String was, String title) {
		EditTasklistActivity e = Robolectric.buildActivity(EditTasklistActivity.class, i).setup().get();
		EditText t = (EditText) e.findViewById(R.id.title);
		assertEquals(was, t.getText().toString());
		t.setText(title);
		return e;
	}

	@Test
	public void addListWithIconAndColoursThenEditTitle() {
		list(RuntimeEnvironment.getApplication(), "Inbox");
		TaskListsActivity a = Robolectric.buildActivity(TaskListsActivity.class).setup().get();
		a.findViewById(R.id.add_button).performClick();
		EditTasklistActivity e = edit(shadowOf(a).getNextStartedActivity(), "", "Work");
		e.findViewById(R.id.icon).performClick();
		// The gallery cell at SHOPPING's ordinal holds SHOPPING, so the icon cells follow the
		// enum's order.
		assertEquals(MTaskList.Icon.SHOPPING, pick(R.id.gallery, MTaskList.Icon.SHOPPING.ordinal()));
		e.findViewById(R.id.fg_color).performClick();
		int fg = (Integer) pick(R.id.grid, 3);
		e.findViewById(R.id.bg_color).performClick();
		int bg = (Integer) pick(R.id.grid, 20);
		e.findViewById(R.id.finish).performClick();
		assertEquals(true, e.isFinishing());

		ListView lv = (ListView) a.findViewById(R.id.list);
		// The list screen was not rebuilt, yet it shows the new list after the editor finishes;
		// neither list has tasks.
		assertEquals("Inbox=0 Work=0 ", rows(lv));
		View row = lv.getChildAt(1);
		assertEquals(fg, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		// Shift binds tighter than |, so the expected background keeps the picked RGB with alpha
		// 150: a pick of 0xFF123456 expects 0x96123456.
		assertEquals((bg & 0xffffff) | 150 << 24, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(R.drawable.tl_icon_shopping,
				shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// The editor opened from the menu is filled with the saved title, and renaming leaves the
		// foreground colour as it was.
		menu(lv, 1, 0);
		e = edit(shadowOf(a).getNextStartedActivity(), "Work", "Work projects");
		e.findViewById(R.id.finish).performClick();
		assertEquals("Inbox=0 Work projects=0 ", rows(lv));
		assertEquals(fg, ((TextView) lv.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
	}

	@Test
	public void deletingListDeletesItsTasksAndRepetitions() {
		Context c = RuntimeEnvironment.getApplication();
		list(c, "Inbox");
		MTaskList home = list(c, "Home");
		// The list and the first task get an empty sync_action, while the second task keeps the
		// value save gave it; the checks below tell them apart by that value.
		ContentValues synced = new ContentValues();
		synced.put("sync_action", "");
		home.update(c, synced);
		task(c, home.getId(), "on server", null, MTaskStatus.NEEDS_ACTION);
		// Only one task exists at this point, so get(0) is "on server".
		c.getContentResolver().update(MTask.findAll(c, home.getId(), true, null).get(0).getUri(), synced, null, null);
		task(c, home.getId(), "new", null, MTaskStatus.NEEDS_ACTION);
		RepetitionsActivityTest.fixture(c, home.getId());
		TaskListsActivity a = Robolectric.buildActivity(TaskListsActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.list);
		menu(lv, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Home leaves the screen but stays stored with action delete. Of its two tasks, only the
		// one with the empty action remains, marked delete, so the count is 1.
		assertEquals("Inbox=0 ", rows(lv));
		assertEquals("delete", MTaskList.findById(c, home.getId()).getSyncAction());
		Cursor t = c.getContentResolver().query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION, null, null, null);
		assertEquals(true, t.moveToFirst());
		assertEquals("on server/delete/1", new MTask(t).getTitle() + "/" + new MTask(t).getSyncAction() + "/" + t.getCount());
		t.close();
		// The repetitions made by fixture for Home are no longer active.
		assertEquals(0, MRepetition.findAllActive(c).size());
		// The task editor's list spinner offers only Inbox, so Home, now marked delete, is left
		// out there too.
		EditTaskActivity e = Robolectric.buildActivity(EditTaskActivity.class).setup().get();
		assertEquals(1, ((Spinner) e.findViewById(R.id.tasklist)).getCount());
	}
}
