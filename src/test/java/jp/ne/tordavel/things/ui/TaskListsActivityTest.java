package jp.ne.tordavel.things.ui;

import static jp.ne.tordavel.things.ui.SummaryActivityTest.task;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskListsActivityTest {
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

	/** the context menu item as picked on row pos (a long press) */
	static RoboMenuItem menu(int id, final int pos) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		};
	}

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
		assertEquals("Inbox=2 Work=1 ", rows(lv));

		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(work, i.getLongExtra("taskListId", 0));
		a.onContextItemSelected(menu(R.id.edit, 1));
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTasklistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(work, i.getLongExtra("tasklistId", 0));

		a.onContextItemSelected(menu(R.id.delete, 1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this task list and its 1 task(s)?", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Inbox=2 ", rows(lv));

		a.onContextItemSelected(menu(R.id.delete, 0));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The last task list cannot be deleted.", shadowOf(d).getMessage());
		assertEquals(1, MTaskList.findAll(c).size());
	}
}
