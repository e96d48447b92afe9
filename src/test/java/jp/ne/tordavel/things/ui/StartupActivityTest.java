/*
 * Checks where StartupActivity sends each kind of intent. Launcher starts go to Welcome the first
 * time and then to the default screen, or to Summary after an upgrade. VIEW and EDIT intents go to
 * the task, filter or editor screens with their extras. The tests also cover the main menu's
 * targets, the welcome button, and the noHistory flag in the manifest. Launches within a test
 * share stored settings, so their order matters.
 */
package jp.ne.tordavel.things.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.service.SynchronizerService;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	/**
	 * setup() runs StartupActivity fully; the returned intent is the screen it forwarded to.
	 */
	private Intent start(Intent intent) {
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds a plain launcher intent and returns only the target class name.
	 */
	private String launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).getComponent().getClassName();
	}

	@Test
	public void launcherRoutesByStartupTypeAndDefaultScreen() {
		// The first launch shows Welcome, and it records the start so that the very next launch
		// goes to Summary.
		assertEquals(WelcomeActivity.class.getName(), launch());
		assertEquals(SummaryActivity.class.getName(), launch());
		new AppSettings(RuntimeEnvironment.getApplication()).putString("default_screen", "ALL_TASKLISTS");
		assertEquals(TaskListsActivity.class.getName(), launch());
		new AppSettings(RuntimeEnvironment.getApplication()).putString("default_screen", "ALL_TASKS");
		assertEquals(FilterActivity.class.getName(), launch());
		// an older stored version means an upgrade: Summary whatever the setting
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("app_version", 1).commit();
		assertEquals(SummaryActivity.class.getName(), launch());
	}

	@Test
	public void viewAndEditIntentsOpenTaskScreens() {
		// Launches once first, so the intents below are routed as later starts.
		launch();
		// The task id comes from the last segment of the content Uri, 7 here, and is passed on as
		// the taskId extra.
		Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://jp.ne.tordavel.things/tasks/7")));
		assertEquals(TaskInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(7L, next.getLongExtra("taskId", 0));
		next = start(new Intent(Intent.ACTION_VIEW).putExtra("view", "filter").putExtra("filter", "TODAY"));
		assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("TODAY", next.getStringExtra("filter"));
		next = start(new Intent(Intent.ACTION_EDIT).putExtra("due", 1234L));
		assertEquals(EditTaskActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1234L, next.getLongExtra("due", 0));
	}

	@Test
	public void welcomeStartOpensSummary() {
		WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		a.findViewById(R.id.start).performClick();
		assertEquals(SummaryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainMenuOpensEachScreen() {
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Clears what startup itself started, so each check below reads only the intent from the
		// menu item.
		shadowOf(a).clearNextStartedActivities();
		// Builds the main menu off-screen; item i is expected to open screens[i], so the menu
		// order and this array must match.
		MenuBuilder menu = new MenuBuilder(a);
		new MenuInflater(a).inflate(R.menu.main_menu, menu);
		Class<?>[] screens = { SummaryActivity.class, TaskListsActivity.class, EditTaskActivity.class,
				FilterActivity.class, RepetitionsActivity.class, SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			a.onMenuItemSelected(0, menu.getItem(i));
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Sync is a service, not a screen, so it is read from the application's started-service
		// queue.
		a.onMenuItemSelected(0, menu.findItem(R.id.sync_now));
		assertEquals(SynchronizerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startupLeavesNoScreenBehind() throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), StartupActivity.class), 0);
		// Masks out one bit, so other flags on the activity don't affect the check.
		assertEquals(ActivityInfo.FLAG_NO_HISTORY, info.flags & ActivityInfo.FLAG_NO_HISTORY);
	}
}
