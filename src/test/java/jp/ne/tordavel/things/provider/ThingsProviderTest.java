/*
 * Exercises the app's content provider through a ContentResolver, using plain content Uris for
 * task lists, tasks, repetitions and the logs nested under a repetition. One test inserts, reads,
 * updates and deletes each kind and checks that deleting a repetition cascades. The other checks
 * that an unknown path is refused.
 */
package jp.ne.tordavel.things.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThingsProviderTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	private static final String BASE = "content://jp.ne.tordavel.things/";

	/**
	 * Stores the value as text under one column and returns the Uri of the new row.
	 */
	private Uri insert(String path, String key, Object value) {
		ContentValues v = new ContentValues();
		v.put(key, value.toString());
		return cr.insert(Uri.parse(BASE + path), v);
	}

	/**
	 * Returns the given column from the first row, or null when the query finds no row. Despite
	 * its name it reads any column.
	 */
	private String title(Uri uri, String column) {
		Cursor c = cr.query(uri, null, null, null, null);
		String ret = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return ret;
	}

	private int count(String path) {
		Cursor c = cr.query(Uri.parse(BASE + path), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void insertQueryUpdateDeleteByContentUri() {
		Uri list = insert("tasklists", "title", "Inbox");
		Uri task = insert("tasks", "title", "Buy milk");
		Uri rep = insert("repetitions", "title", "Pay rent");
		String repId = rep.getLastPathSegment();
		// Logs live under their repetition's Uri, and the returned Uri extends that path with the
		// log id.
		Uri log = insert("repetitions/" + repId + "/logs", "repetition_id", repId);
		assertEquals(BASE + "repetitions/" + repId + "/logs/" + log.getLastPathSegment(), log.toString());
		assertEquals("Inbox", title(list, "title"));
		assertEquals("Buy milk", title(task, "title"));
		assertEquals("Pay rent", title(rep, "title"));
		assertEquals(repId, title(log, "repetition_id"));
		assertEquals(1, count("repetitions/" + repId + "/logs"));

		for (Uri uri : new Uri[] { list, task, rep }) {
			ContentValues v = new ContentValues();
			v.put("title", "changed");
			// Each update by row Uri must change exactly one row.
			assertEquals(1, cr.update(uri, v, null, null));
			assertEquals("changed", title(uri, "title"));
		}
		ContentValues link = new ContentValues();
		link.put("repetition_id", repId);
		// Links the task to the repetition so the delete below can be shown to clear the link.
		cr.update(task, link, null, null);

		// deleting a repetition drops its logs and unlinks its tasks
		assertEquals(1, cr.delete(rep, null, null));
		// Zero repetitions left shows the delete hit only the one row.
		assertEquals(0, count("repetitions"));
		assertEquals(0, count("repetitions/" + repId + "/logs"));
		// The task survives, but its repetition_id comes back null.
		assertEquals(null, title(task, "repetition_id"));
		assertEquals(1, cr.delete(task, null, null));
		assertEquals(1, cr.delete(list, null, null));
		assertEquals(0, count("tasks") + count("tasklists"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		// The provider throws IllegalArgumentException for the "notes" path.
		cr.query(Uri.parse(BASE + "notes"), null, null, null, null);
	}
}
