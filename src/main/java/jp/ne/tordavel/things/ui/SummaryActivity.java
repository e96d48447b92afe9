/*
 * Home summary showing four balloon views for the TODAY, NEXT, PENDING and COMPLETED filters,
 * buttons for adding a task, viewing lists and viewing all tasks, and a banner ad. On creation it
 * saves a default "Inbox" list if no task list exists yet. While resumed, a ContentObserver on the
 * tasks URI rebuilds the balloons on every change. Balloon clicks are recognised by their view tag
 * and open FilterActivity with the balloon's filter name.
 */
package jp.ne.tordavel.things.ui;

import java.util.List;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.TaskFilterType;

/**
 * サマリ画面
 */
public class SummaryActivity extends ThingsBaseActivity implements View.OnClickListener {
	private static final String PUB_ID = "YOUR_ADMOB_PUBLISHER_ID";
	private LinearLayout mBalloonFrame;
	private LinearLayout mAdFrame;
	private AdView mAdView;
	private Button mAddTaskButton;
	private Button mTaskListsButton;
	private Button mAllTasksButton;
	private Handler mHandler = new Handler();
	/**
	 * The handler is created with the activity on the main thread, so onChange, and the view
	 * rebuild it triggers, run on the UI thread.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		public void onChange(boolean selfChange) {
			resetView();
		}
	};
	
	/*-------------------------------------------------------------------------
	 * ライフサイクルへの参加
	 -------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);
		mBalloonFrame = (LinearLayout)findViewById(R.id.balloon_frame);
		mAdFrame = (LinearLayout)findViewById(R.id.ad_frame);
		mAddTaskButton = (Button)findViewById(R.id.add_button);
		mTaskListsButton = (Button)findViewById(R.id.tasklists_button);
		mAllTasksButton = (Button)findViewById(R.id.all_tasks_button);
		mAddTaskButton.setOnClickListener(this);
		mTaskListsButton.setOnClickListener(this);
		mAllTasksButton.setOnClickListener(this);
		
		// AdView
		mAdView = new AdView(this, AdSize.BANNER, PUB_ID);
		mAdFrame.addView(mAdView);
		
		List<MTaskList> lists = MTaskList.findAll(this);
		// The Inbox is created only when no list exists, and this check repeats on every onCreate.
		if (lists.size() <= 0) {
			MTaskList defaultList = new MTaskList();
			defaultList.setTitle("Inbox");
			defaultList.setIcon(MTaskList.Icon.FLAG);
			defaultList.save(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resetView();
		// A fresh ad request is made on every resume.
		mAdView.loadAd(ThingsToDoUtils.createAdRequest());
		// The true flag means changes to any URI below TASKS_URI also rebuild the balloons.
		getContentResolver().registerContentObserver(ThingsToDoUtils.TASKS_URI, true, mObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mObserver);
	}
	

	/*-------------------------------------------------------------------------
	 * Views
	 -------------------------------------------------------------------------*/
	private void resetView() {
		// 吹き出しフレーム
		mBalloonFrame.removeAllViews();
		mBalloonFrame.addView(new BalloonFrameView(this, TaskFilterType.TODAY, this));
		mBalloonFrame.addView(new BalloonFrameView(this, TaskFilterType.NEXT, this));
		mBalloonFrame.addView(new BalloonFrameView(this, TaskFilterType.PENDING, this));
		mBalloonFrame.addView(new BalloonFrameView(this, TaskFilterType.COMPLETED, this));
	}

	/*-------------------------------------------------------------------------
	 * onClick
	 -------------------------------------------------------------------------*/
	@Override
	public void onClick(View v) {
		if (v == mTaskListsButton) {
			startActivity(new Intent(this, TaskListsActivity.class));
		} else if (v == mAllTasksButton) {
			startActivity(new Intent(this, FilterActivity.class));
		} else if (v == mAddTaskButton) {
			startActivity(new Intent(this, EditTaskActivity.class));
		} else {
			// Any other clicked view whose tag is a BalloonFrameView opens FilterActivity with
			// that balloon's type name; the TODAY balloon, for example, passes filter "TODAY".
			Object tag = v.getTag();
			if (tag instanceof BalloonFrameView) {
				BalloonFrameView balloon = (BalloonFrameView)tag;
				Intent intent = new Intent(this, FilterActivity.class);
				intent.putExtra("filter", balloon.getType().name());
				startActivity(intent);
			}
		}
	}
}
