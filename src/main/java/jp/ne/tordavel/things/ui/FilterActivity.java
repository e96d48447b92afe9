/*
 * Shows tasks as swipeable pages: page 0 holds all tasks and each later page one task list, and
 * every page is a FilterView made on demand by the inner pager adapter. The intent extras
 * "filter", "taskListId" and "sort" choose the starting page, filter and sort, and the sort saved
 * in AppSettings is used when "sort" is absent. While the activity is resumed, a ContentObserver
 * on the tasks URI reloads the lists and every live page, and the filter and sort dialogs use the
 * same reload path. mCurrentPosition links the pager, the title and the status line: page n > 0
 * maps to mTaskLists entry n - 1.
 */
package jp.ne.tordavel.things.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;

public class FilterActivity extends ThingsBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		ViewPager.OnPageChangeListener {

	private Button mSummaryButton;
	private Button mAddButton;
	private Button mListButton;
	private Button mTypeButton;
	private Button mSortButton;
	private Button mDoneButton;

	/**
	 * Set by the adapter's setPrimaryItem to the page the pager treats as current.
	 */
	public FilterView mCurrentView;

	private TaskFilterType mFilterType = TaskFilterType.ALL;
	private TaskSortType mSortType = TaskSortType.NATIVE_ORDER;
	/**
	 * 0 stands for the all-tasks page; it is also the list id passed to EditTaskActivity when
	 * adding a task.
	 */
	private long mTaskListId;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private List<MTaskList> mTaskLists;

	private TextView mSubStatus;

	private Handler mHandler = new Handler();
	private boolean mIncludeCompleted = true;
	/**
	 * Pager index: 0 is all tasks, and n > 0 is mTaskLists.get(n - 1).
	 */
	private int mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		mPagerAdapter = new FilterPagerAdapter();
		mPager = (ViewPager) findViewById(R.id.switcher);
		mPager.setAdapter(mPagerAdapter);
		// The adapter's count and the page titles read this list, so it holds one entry per page
		// after page 0.
		mTaskLists = MTaskList.findAll(this);
		mPager.setOnPageChangeListener(this);
		
		mSummaryButton = (Button) findViewById(R.id.summary_button);
		mAddButton = (Button) findViewById(R.id.add_button);
		mListButton = (Button) findViewById(R.id.list_button);
		mTypeButton = (Button) findViewById(R.id.type_button);
		mSortButton = (Button) findViewById(R.id.sort_button);
		mSubStatus = (TextView) findViewById(R.id.sub_status);

		mSummaryButton.setOnClickListener(this);
		mAddButton.setOnClickListener(this);
		mListButton.setOnClickListener(this);
		mTypeButton.setOnClickListener(this);
		mSortButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen resets the page, filter and sort
		// to the values in the current intent.
		updateFromIntent();
		// With notifyForDescendants true, a change to any URI under TASKS_URI triggers updateList;
		// onPause unregisters the observer, so no reloads happen while the screen is hidden.
		getContentResolver().registerContentObserver(
				ThingsToDoUtils.TASKS_URI, true, mObserver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later onResume calls read these extras and not the launch
		// intent.
		setIntent(intent);
		updateFromIntent();
	}
	
	private void updateFromIntent() {
		final Intent intent = this.getIntent();
		mFilterType = TaskFilterType.fromName(intent
				.getStringExtra("filter"));
		// A missing "taskListId" gives 0, which selects the all-tasks page.
		mTaskListId = intent.getLongExtra("taskListId", 0l);
		String sortTypeName = intent.getStringExtra("sort");
		mSortType = sortTypeName != null ? TaskSortType
				.fromName(sortTypeName) : new AppSettings(this)
				.getSortType();
		
		// Linear search for the list's index, offset by one for page 0; a list at index 2 opens
		// page 3. If no list has the id, mCurrentPosition keeps its earlier value.
		if (mTaskListId != 0) {
			for (int i = 0; i < mTaskLists.size(); i++) {
				if (mTaskLists.get(i).getId() == mTaskListId) {
					mCurrentPosition = i + 1;
					break;
				}
			}
		}
		else {
			mCurrentPosition = 0;
		}
		
		mPager.setCurrentItem(mCurrentPosition);
		// Called directly because ViewPager sends no page-change event when it is already on that
		// item, and the title and status line must still be refreshed.
		onPageSelected(mCurrentPosition);

		// getItemPosition is not overridden, so existing pages are kept and the loop below
		// refreshes them.
		mPagerAdapter.notifyDataSetChanged();
		
		final int childCount = mPager.getChildCount();
		// Only pages the pager has instantiated are children; each one reloads its tasks with the
		// filter and sort it already holds.
		for (int i = 0; i < childCount; i++) {
			FilterView view = (FilterView) mPager.getChildAt(i);
			view.updateContents();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		this.getContentResolver().unregisterContentObserver(mObserver);
	}
	
	/**
	 * mHandler is created on the main thread when the activity is constructed, so onChange and the
	 * reload run on the UI thread.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			updateList();
		}
	};

	/**
	 * Reloads the task lists, then pushes the current filter and sort to every live page with a
	 * forced reload while keeping each page's own list id. Finally it refreshes the title and the
	 * status line.
	 */
	private void updateList() {
		mTaskLists = MTaskList.findAll(this);
		mPagerAdapter.notifyDataSetChanged();
		for (int i = 0; i < mPager.getChildCount(); i++) {
			FilterView view = (FilterView) mPager.getChildAt(i);
			view.setFilter(view.getTaskListId(), mFilterType, mSortType, true);
		}
		updateFilterInfo();
	}

	@Override
	public void onClick(View v) {
		if (v == mSummaryButton) {
			startActivity(new Intent(this, SummaryActivity.class));
			return;
		} else if (v == mAddButton) {
			final Intent intent = new Intent(this, EditTaskActivity.class);
			// On the all-tasks page this is 0.
			intent.putExtra("taskListId", mTaskListId);
			startActivity(intent);
			return;
		} else if (v == mListButton) {
			doList();
			return;
		} else if (v == mTypeButton) {
			doType();
			return;
		} else if (v == mDoneButton) {
			doDone();
			return;
		} else if (v == mSortButton) {
			doSort();
			return;
		}
	}

	private void doDone() {
		mIncludeCompleted = !mIncludeCompleted;
		updateList();
	}

	private void doType() {
		// Items follow enum order, so the dialog's `which` index maps straight to
		// TaskFilterType.values()[which].
		String items[] = new String[TaskFilterType.values().length];
		for (int i = 0; i < TaskFilterType.values().length; i++) {
			items[i] = getString(TaskFilterType.values()[i].getTitleId());
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFilterType = TaskFilterType.values()[which];
				updateList();
				dialog.dismiss();
			}
		};

		// Preselects the current filter; a null filter falls back to the first entry.
		int ix = 0;
		if (mFilterType != null) {
			ix = mFilterType.ordinal();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_filter_type);
		builder.setSingleChoiceItems(items, ix, listener);
		builder.show();
	}

	private void doSort() {
		String items[] = new String[TaskSortType.values().length];
		for (int i = 0; i < items.length; i++) {
			items[i] = getString(TaskSortType.values()[i].getTitleId());
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSortType = TaskSortType.values()[which];
				updateList();
				dialog.dismiss();
				// Saves the choice so later launches without a "sort" extra start with it.
				new AppSettings(FilterActivity.this)
						.saveSortType(mSortType);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_sort_type);
		builder.setSingleChoiceItems(items, mSortType.ordinal(), listener);
		builder.show();

	}

	private void doList() {
		Intent intent = new Intent(this, TaskListsActivity.class);
		startActivity(intent);
	}

	private void doListPopup() {

		final TaskListsPopupAdapter adapter = new TaskListsPopupAdapter(this,
				false, true);
		// Lists whose sync_action is 'delete' are left out of the popup.
		adapter.update(managedQuery(ThingsToDoUtils.TASKLISTS_URI,
				MTaskList.PROJECTION, "sync_action <> 'delete'", null, null));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_tasklists);

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MTaskList tl = adapter.getItem(which);
				mTaskListId = tl.getId();
				updateList();
				dialog.dismiss();
			}
		};

		// indexOf preselects the row of the current list.
		builder.setSingleChoiceItems(adapter, adapter.indexOf(mTaskListId),
				click);
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Intent intent = new Intent(this, TaskInfoActivity.class);
		intent.putExtra("taskId", id);
		intent.putExtra("taskListId", mTaskListId);
		// A null filter is sent as "ALL" and a null sort as "NATIVE_ORDER", so TaskInfoActivity
		// always receives a name.
		intent.putExtra("filter", mFilterType == null ? "ALL" : mFilterType
				.name());
		intent.putExtra("sort", mSortType == null ? "NATIVE_ORDER"
				: mSortType.name());
		startActivity(intent);
	}

	/**
	 * Supplies one FilterView per page; the count is mTaskLists.size() + 1 to include page 0.
	 */
	private class FilterPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTaskLists.size() + 1;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			FilterView view = new FilterView(FilterActivity.this);
			// Page 0 passes list id 0, which loads tasks from all lists.
			if (position == 0) {
				view.setFilter(0l, mFilterType, mSortType, true);
			} else {
				view.setFilter(mTaskLists.get(position - 1).getId(),
						mFilterType, mSortType, true);
			}
			view.setVisibility(View.VISIBLE);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Tracks the page the pager settled on, so updateFilterInfo names the right list after
			// a swipe.
			mCurrentView = (FilterView) object;
			ThingsToDoUtils.log("primary item: " + position);
			mCurrentPosition = position;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			ThingsToDoUtils.log("finishUpdate: " + mCurrentPosition);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPosition = position;
		ThingsToDoUtils.log("onPageSelected: " + position);
		if (position == 0) {
			setTitle(R.string.label_all_tasks);
		}
		else {
			// Page n shows the title of mTaskLists entry n - 1.
			setTitle(mTaskLists.get(position - 1).getTitle());
		}

		updateFilterInfo();
	}

	/**
	 * Builds the status line as list name, filter title and sort title, each separated by "/ ". It
	 * also sets the title again, so on page 0 the label_all string replaces the label_all_tasks
	 * title that onPageSelected just set. mFilterType and mSortType must both be non-null here.
	 */
	private void updateFilterInfo() {
		String listName = getString(R.string.label_all);
		if (mCurrentPosition > 0) {
			listName = mTaskLists.get(mCurrentPosition - 1).getTitle();
		}
		
		setTitle(listName);
		StringBuffer sub = new StringBuffer();
		sub.append(listName);
		sub.append("/ ");
		sub.append(getString(mFilterType.getTitleId()));
		sub.append("/ ");
		sub.append(getString(mSortType.getTitleId()));
		mSubStatus.setText(sub);
	}
	
}
