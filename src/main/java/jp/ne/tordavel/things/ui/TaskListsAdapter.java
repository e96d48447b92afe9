package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/** SKELETON */
public class TaskListsAdapter extends SimpleCursorAdapter {
	public TaskListsAdapter(Context context) {
		super(context, 0, null, new String[0], new int[0]);
	}

	public void update(Cursor cursor) {
	}
}
