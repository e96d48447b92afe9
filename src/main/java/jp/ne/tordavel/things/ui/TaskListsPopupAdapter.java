/*
 * Adapts a cursor of task lists for a spinner or popup chooser, with an optional extra "All" entry
 * at position 0 whose id is 0. Each position is mapped to a cursor row by subtracting that entry,
 * and rows become MTaskList objects only when asked for. Views are either preview rows in spinner
 * mode or checkable ListItem rows. The adapter owns its cursor: update closes the previous one
 * before taking the new one and notifying observers.
 */
package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTaskList;

public class TaskListsPopupAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Stays null until a cursor is given, in which case only the All entry, if enabled, is
	 * counted.
	 */
	private Cursor mCursor;
	private boolean mSpinnerMode;
	private boolean mIncludeAll;

	public TaskListsPopupAdapter(final Context context, boolean spinnerMode, boolean includeAll) {
		init(context, spinnerMode, includeAll);
	}

	public TaskListsPopupAdapter(final Context context, boolean spinnerMode, boolean includeAll, Cursor cursor) {
		init(context, spinnerMode, includeAll);
		mCursor = cursor;
	}


	private void init(final Context context, boolean spinnerMode, boolean includeAll) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mSpinnerMode = spinnerMode;
		mIncludeAll = includeAll;
	}
	
	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Example: three rows with the All entry give 4 positions; a null cursor with no All entry
		// gives 0.
		return (mCursor == null ? 0 : mCursor.getCount()) + (mIncludeAll ? 1 : 0);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public MTaskList getItem(int position) {
	    MTaskList list = null;
	    // The All entry is a new, blank MTaskList whose only set field is the localized "All"
	    // title.
	    if(mIncludeAll && position == 0) {
	        list = new MTaskList();
	        list.setTitle(mContext.getString(R.string.label_all));
	    } else {
	        // Position 2 with the All entry maps to cursor row 1.
	        int cursorPosition = mIncludeAll ? position - 1 : position;
	        mCursor.moveToPosition(cursorPosition);
	        list = new MTaskList(mCursor);
	    }
	    return list;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
	    long id;
        if(mIncludeAll && position == 0) {
	        // The All entry reports id 0, the same id that indexOf maps back to position 0.
	        id = 0;
        } else {
            int cursorPosition =  mIncludeAll ? position - 1 : position;
            mCursor.moveToPosition(cursorPosition);
            id = mCursor.getLong(MTaskList.COL_ID);
        }
		return id;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View listItemView;
		// Spinner mode uses the compact preview row for the closed spinner; otherwise the
		// checkable ListItem row is used.
		if(mSpinnerMode) {
			listItemView = getListItemView(position, convertView, R.layout.tasklists_row_preview);
		} else {
			if (convertView == null) {
				// A recycled view is cast to ListItem, since this branch only ever creates
				// ListItems.
				convertView = new ListItem(mContext);
			}
			((ListItem)convertView).update(getItem(position));
			listItemView =convertView;
		}
		return listItemView;
	}

	private View getListItemView(int position, View convertView, int layoutId) {
		if (convertView == null) {
			convertView = mInflater.inflate(layoutId, null);
		}
		// A new holder is built on every call rather than being kept on the view.
		ViewHolder vh = new ViewHolder(convertView);
		MTaskList tl = getItem(position);
	    vh.title.setText(tl.getTitle());
		vh.icon.setImageResource(tl.getIcon().getDrawableId());
		vh.title.setTextColor(tl.getFgColor());
		convertView.setBackgroundColor(tl.getBgColor());
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = new ListItem(mContext);
		}
		((ListItem)convertView).update(getItem(position));
		return convertView;
	}
	
	
	/**
	 * Closes the old cursor, so callers must not keep using it after handing over a new one.
	 */
	public void update(final Cursor cursor) {
		if(mCursor != null) {
			mCursor.close();
		}
		mCursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter position of a list id, or -1 when no row has that id. With the All
	 * entry, id 0 maps to position 0 and every other result shifts by one: for ids 7, 4, 9,
	 * indexOf(4) is 2. Outside that shortcut a cursor must already be set.
	 */
	public int indexOf(long taskListId) {
	    int offset = 0;
	    if(mIncludeAll) {
	        if(taskListId == 0) {
	            return 0;
	        }
	        offset = 1;
	    }
	    int index = 0;
		mCursor.moveToFirst();
		while(!mCursor.isAfterLast()) {
			if(mCursor.getLong(MTaskList.COL_ID) == taskListId) {
				return index + offset;
			}
			index++;
			mCursor.moveToNext();
		}
		return -1;
	}
	
	/**
	 * Looks up the preview row's child views by id; views missing from the layout leave their
	 * fields null.
	 */
	private static class ViewHolder {
	    
        public TextView title;
        public TextView summary;
        public ImageView icon;
        public LinearLayout summaryFrame;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            summary = (TextView) view.findViewById(R.id.summary);
            icon = (ImageView) view.findViewById(R.id.icon);
            summaryFrame = (LinearLayout) view.findViewById(R.id.summary_frame);
        }
    }
	
	/**
	 * Row view that passes Checkable calls to its radio button, so a list in choice mode can mark
	 * the selected row.
	 */
	public static class ListItem extends LinearLayout implements Checkable {
		
		private ImageView mIcon;
		private TextView mTitle;
		private RadioButton mCheck;

		public ListItem(Context context) {
			super(context);
			View view = inflate(getContext(), R.layout.tasklists_popup_row, this);
			mIcon = (ImageView) view.findViewById(R.id.icon);
			mTitle = (TextView) view.findViewById(R.id.title);
			mCheck = (RadioButton) view.findViewById(R.id.check);
		}
		
		/**
		 * Styles the row with the list's icon, title, text colour and background colour.
		 */
		public void update(MTaskList tl) {
			mIcon.setImageResource(tl.getIcon().getDrawableId());
			mTitle.setText(tl.getTitle());
			mTitle.setTextColor(tl.getFgColor());
			setBackgroundColor(tl.getBgColor());
		}

		/* (non-Javadoc)
		 * @see android.widget.Checkable#isChecked()
		 */
		@Override
		public boolean isChecked() {
			return mCheck.isChecked();
		}


		/* (non-Javadoc)
		 * @see android.widget.Checkable#setChecked(boolean)
		 */
		@Override
		public void setChecked(boolean checked) {
			mCheck.setChecked(checked);
		}


		/* (non-Javadoc)
		 * @see android.widget.Checkable#toggle()
		 */
		@Override
		public void toggle() {
			setChecked(!isChecked());
		}
	}
}
