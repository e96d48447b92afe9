/*
 * Exposes one SQLite database of task lists, tasks, repetitions and repetition logs through
 * content URIs. A static UriMatcher turns each path into an integer code, and query, insert,
 * update and delete each switch on that code; a code a method does not handle throws
 * IllegalArgumentException. onCreate grants read access to other packages and builds the open
 * helper, which creates the two base tables and then replays every migration, so new and upgraded
 * databases end with the same schema. Cursors from query watch the requested URI, and each write
 * calls notifyChange so those cursors can reload. Deleting a repetition first unlinks its tasks
 * and removes its logs.
 */
package jp.ne.tordavel.things.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import jp.ne.tordavel.things.com.ThingsToDoUtils;

public class ThingsProvider extends ContentProvider {
	/**
	 * Maps path patterns under the provider authority to the URI_* codes; "#" matches only a
	 * numeric segment, so tasks/abc gives NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher;
	private static final int URI_TASKLISTS = 1;					// content://jp.ne.tordavel.things/tasklists
	private static final int URI_TASKLIST = 2;					// content://jp.ne.tordavel.things/tasklists/#
	private static final int URI_TASKS = 3;					// content://jp.ne.tordavel.things/tasks
	private static final int URI_TASK = 4;					// content://jp.ne.tordavel.things/tasks/#
	private static final int URI_REPETITIONS = 5;			// content://jp.ne.tordavel.things/repetitions
	private static final int URI_REPETITION = 6;			// content://jp.ne.tordavel.things/repetitions/#
	private static final int URI_REPETITION_LOGS = 7;		// content://jp.ne.tordavel.things/repetitions/#/logs
	private static final int URI_REPETITION_LOG = 8;		// content://jp.ne.tordavel.things/repetitions/#/logs/#
	
	private static final String DB_NAME = "things.db";
	/**
	 * onUpgrade runs one migration step for each version below this, and a fresh database replays
	 * all of them, so raising the version needs a new step there.
	 */
	private static final int DB_VERSION = 3;
	/**
	 * Set in onCreate; each CRUD method opens the database through it on demand.
	 */
	private SQLiteOpenHelper mHelper;
	
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("jp.ne.tordavel.things", "tasklists", URI_TASKLISTS);
		sUriMatcher.addURI("jp.ne.tordavel.things", "tasklists/#", URI_TASKLIST);
		sUriMatcher.addURI("jp.ne.tordavel.things", "tasks", URI_TASKS);
		sUriMatcher.addURI("jp.ne.tordavel.things", "tasks/#", URI_TASK);
		sUriMatcher.addURI("jp.ne.tordavel.things", "repetitions", URI_REPETITIONS);
		sUriMatcher.addURI("jp.ne.tordavel.things", "repetitions/#", URI_REPETITION);
		sUriMatcher.addURI("jp.ne.tordavel.things", "repetitions/#/logs", URI_REPETITION_LOGS);
		sUriMatcher.addURI("jp.ne.tordavel.things", "repetitions/#/logs/#", URI_REPETITION_LOG);
	}
	

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String table = null;
		// For every single-row URI this method accepts, segment 1 is the row id, e.g. tasks/42
		// gives "42".
		String id = uri.getPathSegments().get(1);

		
		switch(sUriMatcher.match(uri)) {
			case URI_TASKLIST: {
				table = "tasklists";
				// The caller's selection and arguments are discarded: the id in the URI alone
				// picks the row.
				selection = "_id = ?";
				selectionArgs = new String[]{id};
				break;
			}
			case URI_TASK: {
				table = "tasks";
				selection = "_id = ?";
				selectionArgs = new String[]{id};
				break;
			}
			case URI_REPETITION: {
				// Tasks that point at the repetition stay but lose the link, and its log rows go,
				// so after the delete no row refers to a missing repetition id.
				db.execSQL("update tasks set repetition_id=null where repetition_id=" + id);
				db.delete("repetition_logs", "repetition_id=" + id, null);
				
				table = "repetitions";
				selection = "_id = ?";
				selectionArgs = new String[]{id};
				break;
			}
			default:
				throw new IllegalArgumentException("unknown uri : " + uri);
		}
		
		// Returns the number of rows removed, 0 when no row has that id; the notification below is
		// sent in either case.
		int count = db.delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null, true);
		return count;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Works on a copy of the caller's values, or on an empty set when null is passed.
		ContentValues values = (initialValues != null)? new ContentValues(initialValues) : new ContentValues();
		String table = null;
		long now = System.currentTimeMillis();
		Uri contentUri = null;
		
		switch(sUriMatcher.match(uri)) {
			case URI_TASKLISTS: {
				table = "tasklists";
				contentUri = ThingsToDoUtils.TASKLISTS_URI;
				break;
			}
			case URI_TASKS: {
				table = "tasks";
				contentUri = ThingsToDoUtils.TASKS_URI;
				break;
			}
			case URI_REPETITIONS: {
				table = "repetitions";
				contentUri = ThingsToDoUtils.REPETITIONS_URI;
				break;
			}
			case URI_REPETITION_LOGS: {
				String repetitionId = uri.getPathSegments().get(1);
				
				table = "repetition_logs";
				// The returned URI keeps the parent, e.g. a log inserted under repetitions/7/logs
				// comes back as repetitions/7/logs/<rowId>.
				contentUri = Uri.withAppendedPath(ThingsToDoUtils.REPETITIONS_URI, repetitionId + "/logs");
				break;
			}
			default:
				throw new IllegalArgumentException("unknown uri : " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure, which the rowId > 0 test turns into an
		// SQLException after the collection URI has already been notified.
		long rowId = db.insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null, true);
		if(rowId > 0) {
			Uri entUri = ContentUris.withAppendedId(contentUri, rowId);
			
			ThingsToDoUtils.log("ThingsProvider: inserted " + entUri);
			getContext().getContentResolver().notifyChange(entUri, null);

			return entUri;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Grants read access to the tasks and tasklists collection URIs to three other application
		// packages, six grants in all.
		Context context = this.getContext();
		context.grantUriPermission("jp.ne.tordavel.calpaddev", ThingsToDoUtils.TASKS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("jp.ne.tordavel.calpaddev", ThingsToDoUtils.TASKLISTS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("jp.ne.tordavel.calpad", ThingsToDoUtils.TASKS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("jp.ne.tordavel.calpad", ThingsToDoUtils.TASKLISTS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("jp.ne.tordavel.calpadpro", ThingsToDoUtils.TASKS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission("jp.ne.tordavel.calpadpro", ThingsToDoUtils.TASKLISTS_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// Building the helper does not open the file; the first getReadableDatabase or
		// getWritableDatabase call triggers onCreate or onUpgrade.
		mHelper = new SQLiteOpenHelper(this.getContext(), DB_NAME, null, DB_VERSION) {
			/* (non-Javadoc)
			 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
			 */
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Separate ifs, not else-if, so a version 1 database runs migration2 and then
				// migration3, reaching version 3 in order.
				if(oldVersion < 2) {
					migration2(db);
				}
				if(oldVersion < 3) {
					migration3(db);
				}
			}

			/**
			 * create new columns and tables for repetition functionality
			 * @param db
			 */
			private void migration3(SQLiteDatabase db) {
				// tasks.repetition_id and repetition_logs.repetition_id hold this table's _id
				// values.
				db.execSQL("CREATE TABLE repetitions ( _id INTEGER PRIMARY KEY, title TEXT, tasklist_id INTEGER, " +
						"add_number INTEGER, basis_due_date INTEGER, count INTEGER, " +
						"repetition_type TEXT, " +
						"preparation_days INTEGER, interval_type TEXT, " +
						"interval_quantity INTEGER, note TEXT, activated INTEGER, " +
						"next_due_date INTEGER" +
						");");
				db.execSQL("CREATE TABLE " +
						"repetition_logs ( " +
						"_id INTEGER PRIMARY KEY, " +
						"repetition_id INTEGER, " +
						"created INTEGER, " +
						"log_type TEXT, " +
						"message TEXT, " +
						"task_id INTEGER" +
						");");
				// ADD COLUMN leaves NULL in these columns for every task that already exists.
				db.execSQL("ALTER TABLE tasks ADD COLUMN repetition_id INTEGER;");
				db.execSQL("ALTER TABLE tasks ADD COLUMN created INTEGER;");
			}

			/**
			 * add color and icon columns to tasklists
			 * @param db
			 */
			private void migration2(SQLiteDatabase db) {
				db.execSQL("ALTER TABLE tasklists ADD COLUMN bg_color INTEGER;");
				db.execSQL("ALTER TABLE tasklists ADD COLUMN fg_color INTEGER;");
				db.execSQL("ALTER TABLE tasklists ADD COLUMN icon_name TEXT;");
			}

			/* (non-Javadoc)
			 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
			 */
			@Override
			public void onCreate(SQLiteDatabase db) {
				// SQLite treats NULLs as distinct under UNIQUE, so many rows may lack gtask_id,
				// but two rows with the same non-null gtask_id make the second insert fail.
				db.execSQL("CREATE TABLE tasklists ( " +
						"_id INTEGER PRIMARY KEY, " +
						"etag TEXT, " +
						"gtask_id TEXT, " +
						"gtask_link TEXT, " +
						"title TEXT, " +
						"sync_is_scheduled INTEGER, " +
						"sync_action TEXT, " +
						" UNIQUE(gtask_id) " +
					");");
				db.execSQL("CREATE TABLE tasks ( " +
						"_id INTEGER PRIMARY KEY, " +
						"status TEXT, " +
						"gtask_id TEXT, " +
						"gtask_link TEXT, " +
						"title TEXT, " +
						"updated INTEGER, " +
						"parent_gtask_id TEXT, " +
						"parent_id INTEGER, " +
						"is_deleted INTEGER, " +
						"completed INTEGER, " +
						"due INTEGER, " +
						"etag TEXT, " +
						"notes TEXT, " +
						"gtask_position TEXT, " +
						"is_hidden INTEGER, " +
						"sync_is_scheduled INTEGER, " +
						"sync_action TEXT, " +
						"tasklist_id INTEGER, " +
						"UNIQUE(gtask_id) " +
						");");
				
				// A new database replays every migration from version 0, so each step must work on
				// the base tables created just above.
				onUpgrade(db, 0, DB_VERSION);
			}
		};
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String rowId;
		
		// List URIs keep the caller's selection and arguments; single-row and log URIs replace
		// them.
		switch(sUriMatcher.match(uri)) {
			case URI_TASKLISTS: {
				qb.setTables("tasklists");
				break;
			}
			case URI_TASKLIST: {
				qb.setTables("tasklists");
				
				rowId = uri.getPathSegments().get(1);
				selection = "_id = ?";
				selectionArgs = new String[]{rowId};
				break;
			}
			case URI_TASKS: {
				qb.setTables("tasks");
				break;
			}
			case URI_TASK: {
				qb.setTables("tasks");

				rowId = uri.getPathSegments().get(1);
				selection = "_id = ?";
				selectionArgs = new String[]{rowId};
				break;
			}
			case URI_REPETITIONS: {
				qb.setTables("repetitions");
				break;
			}
			case URI_REPETITION: {
				qb.setTables("repetitions");
				
				rowId = uri.getPathSegments().get(1);
				selection = "_id = ?";
				selectionArgs = new String[]{rowId};
				break;
			}
			// Segment 1 is the repetition id, e.g. repetitions/7/logs lists the rows whose
			// repetition_id is 7.
			case URI_REPETITION_LOGS: {
				qb.setTables("repetition_logs");
				
				rowId = uri.getPathSegments().get(1);
				selection = "repetition_id = ?";
				selectionArgs = new String[]{rowId};
				break;
			}
			case URI_REPETITION_LOG: {
				qb.setTables("repetition_logs");
				
				// Segment 3 is the log id, e.g. repetitions/7/logs/12 selects _id 12; the
				// repetition segment is not part of the filter.
				rowId = uri.getPathSegments().get(3);
				selection = "_id = ?";
				selectionArgs = new String[]{rowId};
				break;
			}
			default:
				throw new IllegalArgumentException("unknown uri: " + uri);
		}
		
		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the requested URI so notifyChange calls from the write methods reach
		// it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		// As in delete, segment 1 is the row id, e.g. repetitions/3 gives "3".
		String id = uri.getPathSegments().get(1);
		
		switch(sUriMatcher.match(uri)) {
			case URI_TASKLIST: {
				// The values go only to the row named in the URI; the caller's selection and
				// arguments are replaced.
				String sql = "_id = ?";
				selectionArgs = new String[]{id};
				count = db.update("tasklists", values, sql, selectionArgs);
				break;
			}
			case URI_TASK: {
				String sql = "_id = ?";
				selectionArgs = new String[]{id};
				count = db.update("tasks", values, sql, selectionArgs);
				break;
			}
			case URI_REPETITION: {
				String sql = "_id = ?";
				selectionArgs = new String[]{id};
				count = db.update("repetitions", values, sql, selectionArgs);
				break;
			}
			default:
				throw new IllegalArgumentException("unknown uri : " + uri);
		}
		
		// Observers are told of the change even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null, true);
		return count;
	}

}
