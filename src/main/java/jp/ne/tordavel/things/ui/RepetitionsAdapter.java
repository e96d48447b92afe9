/*
 * Binds a Cursor of repetition rows to list rows. Each position is read by moving the cursor and
 * wrapping the row in an MRepetition, which supplies the title, current and next due dates, and a
 * type/interval line. The owning activity supplies a new cursor through update, which stops
 * managing and closes the previous one. With no cursor the count is 0.
 */
package jp.ne.tordavel.things.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;

/**
 * 繰り返し一覧を表示するためのアダプタ
 */
public class RepetitionsAdapter extends BaseAdapter {
	/**
	 * Belongs to the adapter once passed to update, and is closed when a later cursor replaces it.
	 */
	private Cursor mCursor;
	private Context mContext;
	
	public RepetitionsAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public MRepetition getItem(int position) {
		// Moves the shared cursor on every call and builds a fresh MRepetition from that row, so
		// getView and getItemId leave the cursor wherever they last read it.
		mCursor.moveToPosition(position);
		return new MRepetition(mCursor);
	}
	
	@Override
	public long getItemId(int position) {
		mCursor.moveToPosition(position);
		// The id comes from the COL_ID column, so list item ids match database row ids.
		return mCursor.getLong(MRepetition.COL_ID);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.repetitions_row, null);
		}
		
		MRepetition repetition = getItem(position);
		// A new holder is built on every bind rather than kept as a tag, so the four lookups
		// repeat for recycled views as well.
		ViewHolder holder = new ViewHolder(convertView);
		
		// タイトル
		holder.title.setText(repetition.getTitle());
		
		// 現在の期限
		Time currentDue = repetition.getCurrentDueDate(mContext);
		String current = mContext.getString(R.string.label_current) + ": ";
		// A null current due date shows the message_no_tasks text after the "current" label
		// instead of a date.
		if (currentDue != null) {
			String formatted = ThingsToDoUtils.formatLongDate(mContext, currentDue);
			holder.currentDueDate.setText(current + formatted);
		} else {
			String message = mContext.getString(R.string.message_no_tasks);
			holder.currentDueDate.setText(current + message);
		}
		
		// 次の期限
		Time nextDue = repetition.getNextDueDate();
		String next = mContext.getString(R.string.label_next) + ": ";
		String formatted = ThingsToDoUtils.formatLongDate(mContext, nextDue);
		holder.nextDueDate.setText(next + formatted);
		
		// タイプ
		String text = mContext.getString(repetition.getType().getLabelResource());
		// With type label A, interval quantity 2 and interval label B, the row reads "A/ 2 B".
		text = text + "/ " + repetition.getIntervalQuantity() + " " + mContext.getString(repetition.getIntervalType().getLabelResource());
		holder.type.setText(text);
		
		return convertView;
	}
	
	public void update(Cursor cursor) {
		if (mCursor != null) {
			((Activity) mContext).stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = cursor;
		// Makes the ListView re-read getCount and rebind its rows against the new cursor.
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		public TextView title;
		public TextView currentDueDate;
		public TextView nextDueDate;
		public TextView type;
		
		public ViewHolder(View root) {
			title = (TextView)root.findViewById(R.id.title);
			currentDueDate = (TextView)root.findViewById(R.id.current_due_date);
			nextDueDate = (TextView)root.findViewById(R.id.next_due_date);
			type = (TextView)root.findViewById(R.id.type);
		}
	}
}
