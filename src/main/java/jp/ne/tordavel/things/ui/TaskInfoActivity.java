/*
 * Shows a swipeable pager of task detail pages, one per task matching the filter, sort, list and
 * completed-flag extras of the starting intent, and opens it on the requested task. resetView
 * loads the task list once in onCreate. The adapter builds a TaskInfoView for each page and
 * records the page on screen in mCurrentView, which the edit and delete buttons act on. While the
 * activity is resumed, a content observer on the tasks URI drops tasks that no longer exist,
 * refreshes the pages the pager holds, and closes the screen when none remain.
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
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;

public class TaskInfoActivity extends ThingsBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

	private ViewPager mPager;
	private Button mEditButton;
	private Button mDeleteButton;
	private Button mCloseButton;
	/**
	 * Backing list for the adapter. getCount reads its size, so any removal must be followed by
	 * notifyDataSetChanged.
	 */
	private List<MTask> mTasks;
	/**
	 * Page the pager last reported as primary through setPrimaryItem, which is the view the button
	 * handlers act on.
	 */
	private TaskInfoView mCurrentView;
	private int mCurrentPosition;
	private TaskFilterType mFilterType;
	private TaskSortType mSortType;
	private long mTaskId;
	private long mTaskListId;
	private boolean mIncludeCompleted;
	
	/**
	 * Built with a Handler on the thread that constructs the activity, so onChange and the view
	 * updates in refreshTasks run on that thread.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {

		/* (non-Javadoc)
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			refreshTasks();
		}
		
	};
	
	/**
	 * Looks up every task in mTasks by id and drops those the store no longer returns, then
	 * reloads each page the pager holds. Example: with tasks 3, 5 and 8 where 5 was deleted,
	 * mTasks becomes 3 and 8 and the pager shows two pages.
	 */
	private void refreshTasks() {
	    // Collected first and removed after the loop, because removing from mTasks while iterating
	    // over it would throw ConcurrentModificationException.
	    List<MTask> removing = new ArrayList<MTask>();
	    for(MTask task : mTasks) {
	        MTask found = MTask.findById(this, task.getId());
	        if(found == null) {
	            removing.add(task);
	        }
	    }
	    mTasks.removeAll(removing);
	    // Must follow the removal so the pager picks up the new count.
	    mAdapter.notifyDataSetChanged();
	    if(mTasks.size() == 0) {
	        finish();
	    }
	    // Only pages currently attached as pager children are refreshed; any other page is rebuilt
	    // from mTasks by instantiateItem when it is needed.
	    int childCount = mPager.getChildCount();
	    for(int i = 0; i < childCount; i++) {
	        TaskInfoView child = (TaskInfoView) mPager.getChildAt(i);
	        child.updateContents();
	    }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_info);
        mEditButton = (Button) findViewById(R.id.edit);
        mDeleteButton = (Button) findViewById(R.id.delete);
        mCloseButton = (Button) findViewById(R.id.close);
        mPager = (ViewPager) findViewById(R.id.switcher);
        // resetView runs after the adapter is attached, so its setCurrentItem call can move to the
        // requested task's page.
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        mEditButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        resetView();
    }
	
	
	/* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so store changes are tracked only while
        // the screen is in the foreground. Passing true also reports changes on URIs below the
        // tasks URI.
        getContentResolver().registerContentObserver(ThingsToDoUtils.TASKS_URI, true, mObserver);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Reads the launch extras: the task and list ids default to 0, the filter and sort names are
     * resolved by their own types, and completed tasks are included unless the extra says
     * otherwise. The pager then moves to the page whose task id equals taskId, and stays on the
     * first page if none matches. Example: ids 4, 9, 12 with taskId 9 select page 1.
     */
    private void resetView() {
		Intent intent = getIntent();
		mTaskId = intent.getLongExtra("taskId", 0);
		mTaskListId = intent.getLongExtra("taskListId", 0);
		mFilterType = TaskFilterType.fromName(intent.getStringExtra("filter"));
		mSortType = TaskSortType.fromName(intent.getStringExtra("sort"));
		mIncludeCompleted = intent.getBooleanExtra("includeCompleted", true);
		mTasks = MTask.findByFilter(this, mFilterType, mSortType, mTaskListId, mIncludeCompleted);
		for(int i = 0; i < mTasks.size(); i++) {
			if(mTasks.get(i).getId() == mTaskId) {
				mPager.setCurrentItem(i);
			}
		}
        // With no matching tasks there is nothing to show, so the screen closes.
        if(mTasks.size() == 0) {
            finish();
        }
	}


	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}


	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int position) {
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The page recorded by setPrimaryItem, which is the one on screen.
		TaskInfoView current = mCurrentView;
		if(v == mEditButton) {
			doEdit(current);
		}
		if(v == mDeleteButton) {
			doDelete(current);
		}
		if(v == mCloseButton) {
			finish();
		}
	}

	/**
	 * Asks for confirmation with the task title in the message. Only OK deletes the task, shows a
	 * toast and closes the screen; cancel just dismisses the dialog.
	 */
	private void doDelete(TaskInfoView current) {
	    // Declared final so the OK listener below can capture it.
	    final MTask task = current.getTask();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.label_delete);
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    builder.setMessage(task.getTitle() +": "+ getString(R.string.message_delete_task));
	    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.delete(TaskInfoActivity.this);
                showToast(getString(R.string.label_task_deleted), false);
                finish();
            }
        };
        builder.setPositiveButton(R.string.label_ok, okListener);
        builder.setNegativeButton(R.string.label_cancel, null);
	    builder.show();
	}


	/**
	 * Opens the editor on the shown task's id and closes this screen, so leaving the editor
	 * returns to the screen below rather than to this one.
	 */
	private void doEdit(TaskInfoView current) {
		Intent intent = new Intent(this, EditTaskActivity.class);
		intent.putExtra("taskId", current.getTask().getId());
		startActivity(intent);
		finish();
	}


	/**
	 * Each page is a new TaskInfoView that is added to the container and also serves as the page
	 * key, which is why isViewFromObject compares by identity.
	 */
	private PagerAdapter mAdapter = new PagerAdapter() {

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return mTasks.size();
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TaskInfoView view = new TaskInfoView(TaskInfoActivity.this);
			view.setTask(mTasks.get(position));
			container.addView(view);
			return view;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#setPrimaryItem(android.view.ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager calls this whenever the primary page is settled, which keeps mCurrentView
			// pointing at the visible page.
			mCurrentView = (TaskInfoView) object;
			mCurrentPosition = position;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the page view. Views are not reused: instantiateItem builds a new one each
			// time.
			container.removeView((View) object);
		}
		
	};
	
}
