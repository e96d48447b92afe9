/*
 * Robolectric tests of the home-screen widget. A test binds a widget through the shadow
 * AppWidgetManager, sets it up in the configuration activity, and runs the update service that the
 * resulting broadcast starts. It then reads the widget's rendered view and the intents its taps
 * start. The application shadow holds queues of started services and activities; each getNext call
 * consumes one entry, so every expected start must be taken in order before the next is checked.
 * The second test reads each provider's widget metadata and checks its update period.
 */
package jp.ne.tordavel.things.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;
import jp.ne.tordavel.things.pref.WidgetPreference;
import jp.ne.tordavel.things.service.WidgetUpdateService;
import jp.ne.tordavel.things.ui.FilterActivity;
import jp.ne.tordavel.things.ui.WidgetConfigureActivity;

@RunWith(RobolectricTestRunner.class)
public class ThingsWidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One shadow for the whole test; its queues of started services and activities are consumed by
	 * the helpers.
	 */
	private final ShadowApplication sa = shadowOf(app);

	private MTaskList list(String title) {
		MTaskList l = new MTaskList();
		l.setTitle(title);
		l.save(app);
		return l;
	}

	private void task(MTaskList l, String title, MTaskStatus status) {
		MTask t = new MTask();
		t.setTitle(title);
		t.setTasklistId(l.getId());
		t.setStatus(status);
		t.save(app);
	}

	/** runs the service the last broadcast started, up to its stopSelf */
	private void runUpdateService() throws InterruptedException {
		// Takes the next queued service start and checks that it targets the update service before
		// running it.
		Intent i = sa.getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), i.getComponent().getClassName());
		ServiceController<WidgetUpdateService> sc = Robolectric.buildService(WidgetUpdateService.class, i).create();
		// Only create is called. The loop then polls up to 100 times every 50 ms, about five
		// seconds, until the service stops itself. On a timeout it simply returns, and the view
		// checks that follow fail instead.
		for (int n = 0; n < 100 && !shadowOf(sc.get()).isStoppedBySelf(); n++) Thread.sleep(50);
	}

	/**
	 * Expects the filter screen for listId with filter ALL and sort TITLE, the settings configure
	 * picks; each call consumes one queued activity start.
	 */
	private void assertOpensFilter(long listId) {
		Intent i = sa.getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(listId, i.getLongExtra("taskListId", 0));
		assertEquals("ALL", i.getStringExtra("filter"));
		assertEquals("TITLE", i.getStringExtra("sort"));
	}

	/** the widget's configuration screen: the list at position list, all tasks by title, with the title bar */
	private Activity configure(int wid, int list) {
		// Filter and sort positions come from enum ordinals, so those spinners must list the types
		// in declaration order; the tests pass list 1 for Inbox, the first saved list, and 2 for
		// Work.
		Activity a = Robolectric.buildActivity(WidgetConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup().get();
		((Spinner) a.findViewById(R.id.tasklists)).setSelection(list);
		((Spinner) a.findViewById(R.id.filters)).setSelection(TaskFilterType.ALL.ordinal());
		((Spinner) a.findViewById(R.id.sorts)).setSelection(TaskSortType.TITLE.ordinal());
		a.findViewById(R.id.show_titlebar).performClick();
		// Runs the work queued by the title-bar toggle before finish is clicked.
		shadowOf(a.getMainLooper()).idle();
		a.findViewById(R.id.finish).performClick();
		return a;
	}

	@Test
	public void configureShowAndOpen() throws Exception {
		MTaskList inbox = list("Inbox");
		task(inbox, "Milk", MTaskStatus.NEEDS_ACTION);
		task(inbox, "Bread", MTaskStatus.NEEDS_ACTION);
		task(inbox, "Old", MTaskStatus.COMPLETED);
		MTaskList work = list("Work");
		task(work, "Report", MTaskStatus.NEEDS_ACTION);

		// the host binds a 4x1 widget (update sent) and opens its configuration
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Binding the widget starts the update service once, and that start is taken off the queue
		// here so runUpdateService later gets the one sent after configuration.
		int wid = shadowOf(awm).createWidget(Things41WidgetProvider.class, R.layout.widget_layout_flood);
		assertEquals(WidgetUpdateService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		Activity a = configure(wid, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(wid, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		WidgetPreference.Data d = WidgetPreference.getData(app, wid);
		assertEquals(inbox.getId(), d.taskListId);
		assertEquals(TaskSortType.TITLE, d.sort);
		// The stored title joins the list title and the filter name: Inbox and All give
		// "Inbox:All".
		assertEquals("Inbox:All", d.title);

		// WIDGET_UPDATE (sent by the configuration) reaches Receiver, which starts the update
		shadowOf(a.getMainLooper()).idle();
		runUpdateService();
		View v = shadowOf(awm).getViewFor(wid);
		TextView title = v.findViewById(R.id.title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Inbox:All", title.getText().toString());
		// Only Inbox's open tasks appear, sorted by title and joined with "/ ": Bread comes before
		// Milk, and the completed Old is left out.
		assertEquals("Bread/ Milk", ((TextView) v.findViewById(R.id.content)).getText().toString());

		// tapping the widget, and WIDGET_CLICKED with its id, open that list's tasks
		v.findViewById(R.id.content).performClick();
		assertOpensFilter(inbox.getId());
		app.sendBroadcast(new Intent("jp.ne.tordavel.things.action.WIDGET_CLICKED").putExtra("widgetId", wid));
		// The broadcast is handled on the main looper, so it must be idled before the started
		// activity can be read.
		shadowOf(a.getMainLooper()).idle();
		assertOpensFilter(inbox.getId());

		// configured again for Work, the widget opens Work
		configure(wid, 2);
		// Configuring again sends another update; idling delivers it so runUpdateService finds the
		// new service start.
		shadowOf(a.getMainLooper()).idle();
		runUpdateService();
		shadowOf(awm).getViewFor(wid).findViewById(R.id.content).performClick();
		assertOpensFilter(work.getId());
	}

	@Test
	public void hostAsksEachWidgetAgainEveryHalfHour() throws Exception {
		PackageManager pm = app.getPackageManager();
		// Each of the three widget sizes has its own provider and metadata, and all three are
		// checked.
		for (Class<?> c : new Class<?>[] { Things11WidgetProvider.class, Things21WidgetProvider.class, Things41WidgetProvider.class }) {
			XmlResourceParser x = pm.getReceiverInfo(new ComponentName(app, c), PackageManager.GET_META_DATA)
					.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			// Skips to the first start tag, the root element that carries the provider's
			// attributes.
			while (x.next() != XmlResourceParser.START_TAG) { }
			// 1800000 ms is 30 minutes; a missing attribute yields the default 0, which fails the
			// check.
			assertEquals(1800000, x.getAttributeIntValue("http://schemas.android.com/apk/res/android", "updatePeriodMillis", 0));
		}
	}
}
