/*
 * Runs SynchronizerService against a local Google Tasks server that is started fresh for each
 * test. The app finds it through the things.tasks.server system property, and the test uses its
 * own Tasks client to set up and read the server. Each test writes data on one or both sides, runs
 * sync() one or more times, and compares onServer() and inApp() snapshots. The snapshots include
 * etags and pending actions, so an unneeded rewrite or a change that was never sent shows up as a
 * difference. Other tests cover the sign-in page, a denied sign-in, and sync when it is not set
 * up.
 */
package jp.ne.tordavel.things.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.text.format.Time;
import android.webkit.WebView;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.server.TasksServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.GDataUtils;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.ui.OAuthActivity;
import jp.ne.tordavel.things.ui.SettingsActivity;
import jp.ne.tordavel.things.ui.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SynchronizerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private Tasks api;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then passed to the app through the
		// property.
		server = TasksServer.start(0);
		System.setProperty("things.tasks.server", "http://127.0.0.1:" + server.getAddress().getPort());
		// A separate client with its own token, used only to set up and inspect the server.
		api = new Tasks(new NetHttpTransport(), new GoogleAccessProtectedResource("other"), new JacksonFactory());
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("things.tasks.server");
	}

	private String insert(String list, String title, String parent) throws Exception {
		Task t = new Task();
		t.title = title;
		t = api.tasks.insert(list, t).execute();
		// New tasks are created at the top level. The move call gives the task its parent, and its
		// result supplies the returned id.
		Tasks.TasksOperations.Move m = api.tasks.move(list, t.id);
		m.parent = parent;
		return m.execute().id;
	}

	/** what the server holds: per list its tasks, child tasks as parent>child */
	private String onServer() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (TaskList l : api.tasklists.list().execute().items) {
			sb.append(l.title).append(":");
			com.google.api.services.tasks.model.Tasks ts = api.tasks.list(l.id).execute();
			for (Task t : ts.items) {
				sb.append(" ").append(t.parent == null ? "" : api.tasks.get(l.id, t.parent).execute().title + ">")
						.append(t.title).append("@").append(t.etag);
			}
			sb.append(";");
		}
		return sb.toString();
	}

	/** what the app holds: list/title[gtask id, pending action], by title */
	private String inApp() {
		Cursor c = app.getContentResolver().query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION, null, null, "title");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			MTask t = new MTask(c);
			sb.append(t.getTaskList(app).getTitle()).append("/").append(t.getTitle())
					.append("[").append(t.getGtaskId()).append(t.getSyncAction()).append("] ");
		}
		c.close();
		return sb.toString();
	}

	/** the sign-in as OAuthActivity stores it */
	private void signIn() {
		AppSettings settings = new AppSettings(app);
		settings.edit().putString("gtasks_token1", "access").putString("gtasks_token2", "refresh").commit();
		settings.putGtaskToken("code");
	}

	/** SYNC_START broadcast -> Receiver -> SynchronizerService, whose worker thread syncs */
	private void sync() throws Exception {
		app.sendBroadcast(new Intent("jp.ne.tordavel.things.action.SYNC_START"));
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(SynchronizerService.class.getName(), i.getComponent().getClassName());
		SynchronizerService s = Robolectric.buildService(SynchronizerService.class, i).create().get();
		// Waits up to ten seconds for the worker thread to report that it has finished.
		for (int n = 0; n < 100 && !s.isFinished(); n++) {
			Thread.sleep(100);
		}
		assertTrue(s.isFinished());
	}

	@Test
	public void syncBothWays() throws Exception {
		String inbox = api.tasklists.insert(title(new TaskList(), "Inbox")).execute().id;
		insert(inbox, "Edit me", null);
		String parent = insert(inbox, "Parent", null);
		insert(inbox, "Child", parent);
		signIn();
		sync(); // Inbox synced before
		// The Work list is created after the first sync, so the second sync must pull down a list
		// that is new to the app.
		String work = api.tasklists.insert(title(new TaskList(), "Work")).execute().id;
		String plan = insert(work, "Plan", null);
		insert(work, "Review", null);

		MTask added = new MTask();
		added.setTitle("New task");
		added.setTasklistId(MTaskList.findByGtaskId(app, inbox).getId());
		added.save(app);
		MTask edited = findByTitle("Edit me");
		edited.setTitle("Edited");
		edited.save(app);
		// Deleting Parent in the app must delete it on the server, while Child stays there.
		findByTitle("Parent").delete(app);
		sync();
		String after = onServer(), app1 = inApp();
		// Child now has no "Parent>" prefix, and the new task sits first in Inbox.
		assertTrue(after, after.matches("Inbox: New task@\\S+ Child@\\S+ Edited@\\S+;Work: Review@\\S+ Plan@\\S+;"));
		MTask sent = findByTitle("New task");
		assertEquals(sent.getGtaskId(), api.tasks.list(inbox).execute().items.get(0).id);
		// Each task has a T-prefixed id and nothing pending after it, so every local change was
		// sent.
		assertTrue(app1, app1.matches("Inbox/Child\\[T\\d+\\] Inbox/Edited\\[T\\d+\\] Inbox/New task\\[T\\d+\\] "
				+ "Work/Plan\\[T\\d+\\] Work/Review\\[T\\d+\\] "));

		// A sync with no changes on either side must leave both snapshots, etags included, exactly
		// as they were.
		sync();
		assertEquals(after, onServer());
		assertEquals(app1, inApp());

		Task t = api.tasks.get(work, plan).execute();
		t.title = "Plan v2";
		api.tasks.update(work, plan, t).execute();
		// An edit made on the server must reach the app's copy of the task.
		sync();
		assertEquals("Plan v2", MTask.findByGtaskId(app, plan).getTitle());
	}

	private static TaskList title(TaskList l, String title) {
		l.title = title;
		return l;
	}

	private MTask findByTitle(String title) {
		for (MTask t : MTask.findAll(app, 0, true, null)) {
			if (t.getTitle().equals(title)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void syncNotSetUpSendsNothing() throws Exception {
		// Debug mode is switched on before the sync. The test then looks for the "not set up" line
		// in the log.
		ThingsToDoUtils.sDebugMode = true;
		MTaskList list = new MTaskList();
		list.setTitle("Inbox");
		list.save(app);
		sync();
		assertEquals("", onServer());
		// The list stays pending as an insert, so it would be sent once sync is set up.
		assertEquals("insert", MTaskList.findById(app, list.getId()).getSyncAction());
		boolean logged = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			logged |= "Synchronization is not set up".equals(l.msg);
		}
		assertTrue(logged);
	}

	@Test
	public void signInOpensAuthorizationPage() {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Both the welcome button and the settings preference must open OAuthActivity on the same
		// authorization URL.
		w.findViewById(R.id.setup_sync).performClick();
		assertAuthorizationPage(w);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference p = s.findPreference("google_tasks");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		assertAuthorizationPage(s);
	}

	private void assertAuthorizationPage(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), i.getComponent().getClassName());
		OAuthActivity a = Robolectric.buildActivity(OAuthActivity.class, i).setup().get();
		String url = shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl();
		assertEquals(GDataUtils.getTasksAuthorizationUri(), url);
		// The scope appears in the URL unencoded.
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?")
				&& url.contains("scope=https://www.googleapis.com/auth/tasks"));
	}

	@Test
	public void deletedListLeavesServerAndApp() throws Exception {
		api.tasklists.insert(title(new TaskList(), "Inbox")).execute();
		String home = api.tasklists.insert(title(new TaskList(), "Home")).execute().id;
		signIn();
		sync();
		// The list is removed from the app right away. The next sync must then remove it from the
		// server too.
		MTaskList.findByGtaskId(app, home).delete(app);
		assertEquals(1, MTaskList.findAll(app).size());
		sync();
		assertEquals("Inbox:;", onServer());
		assertEquals(null, MTaskList.findByGtaskId(app, home));
	}

	@Test
	public void refusedNewTaskEndsSyncAndKeepsItForNextTime() throws Exception {
		server.stop(0);
		final TasksServer tasks = new TasksServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 503 to POST requests on paths ending in /tasks, which creates tasks. All other
		// requests go to the normal fake server.
		server.createContext("/tasks/v1/", ex -> { // this server refuses new tasks
			if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().endsWith("/tasks")) {
				ex.sendResponseHeaders(503, -1);
				ex.close();
			} else {
				tasks.handle(ex);
			}
		});
		server.start();
		System.setProperty("things.tasks.server", "http://127.0.0.1:" + server.getAddress().getPort());
		MTaskList list = new MTaskList();
		list.setTitle("Inbox");
		list.save(app);
		MTask added = new MTask();
		added.setTitle("New task");
		added.setTasklistId(list.getId());
		added.save(app);
		signIn();
		sync(); // finishes: the next alarms are set and the service stops
		// No server id and the insert still pending, so the task is sent again on the next sync.
		assertEquals("Inbox/New task[nullinsert] ", inApp());
	}

	@Test
	public void remoteEditOfNewTaskReachesAppEastOfUtc() throws Exception { // the tests run in Asia/Tokyo (pom)
		String inbox = api.tasklists.insert(title(new TaskList(), "Inbox")).execute().id;
		signIn();
		sync();
		MTask added = new MTask();
		added.setTitle("Call Ann");
		Time due = new Time();
		// Month index 11 is December. 20:00 in Tokyo is 11:00 UTC on the same day, so the date
		// must not shift.
		due.set(0, 0, 20, 11, 11, 2026); // 11 December, 20:00: the server keeps the date it is sent
		added.setDue(due);
		added.setTasklistId(MTaskList.findByGtaskId(app, inbox).getId());
		added.save(app);
		sync();
		// Gives the server edit a timestamp clearly later than the last sync.
		Thread.sleep(1000); // edited on the server a second later
		Task t = api.tasks.get(inbox, MTask.findById(app, added.getId()).getGtaskId()).execute();
		t.title = "Call Ann at 5";
		api.tasks.update(inbox, t.id, t).execute();
		sync();
		MTask read = MTask.findById(app, added.getId());
		assertEquals("Call Ann at 5 2026-12-11", read.getTitle() + " " + read.getDue().format("%Y-%m-%d"));
	}

	@Test
	public void deniedSignInSaysSoAndCloses() throws Exception {
		OAuthActivity a = Robolectric.buildActivity(OAuthActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.web);
		// The loaded text becomes the page title, which OAuthActivity reads for
		// error=access_denied.
		web.loadUrl("Denied error=access_denied"); // Robolectric's page title is the loaded url
		// Tells the activity that the approval page has finished loading, which makes it read the
		// title.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://accounts.google.com/o/oauth2/approval?as=1");
		for (int n = 0; n < 100 && !a.isFinishing(); n++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(a.isFinishing());
		assertEquals("Authorization failed.", ShadowToast.getTextOfLatestToast());
		// A denied sign-in must leave no token stored.
		assertEquals(null, new AppSettings(app).getGtaskToken());
	}
}
