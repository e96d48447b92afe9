/*
 * Cursor adapter for task list rows. It starts with no cursor, and update swaps in a new cursor,
 * which changeCursor does by closing the old one. Each row, and each getItem result, is an
 * MTaskList built from the cursor's current row.
 */
package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTaskList;

/**
 * タスクリスト一覧の行 (アイコン, タイトル, 色, 未完了タスク件数)
 */
public class TaskListsAdapter extends CursorAdapter {
	public TaskListsAdapter(Context context) {
		// No cursor and no auto-requery until update supplies data.
		super(context, null, false);
	}

	public void update(Cursor cursor) {
		changeCursor(cursor);
	}

	@Override
	public Object getItem(int position) {
		Cursor cursor = (Cursor) super.getItem(position);
		// null when super has no valid cursor to return.
		return cursor == null ? null : new MTaskList(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.tasklists_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// getTaskCount runs again on every bind, once for each visible row.
		MTaskList tl = new MTaskList(cursor);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(tl.getTitle());
		title.setTextColor(tl.getFgColor());
		((ImageView) view.findViewById(R.id.icon)).setImageResource(tl.getIcon().getDrawableId());
		((TextView) view.findViewById(R.id.summary)).setText(String.valueOf(tl.getTaskCount(context)));
		view.setBackgroundColor(tl.getBgColor());
	}
}
