/*
 * Entry activity that checks the startup type in AppSettings and opens the matching screen. After
 * an upgrade that is the summary, on first launch the welcome screen, and otherwise a screen
 * chosen from the launching intent. A VIEW intent opens a filter when the "view" extra is
 * "filter", or else a task's info page. An EDIT intent opens the task editor, and a plain MAIN
 * launch follows the default-screen setting.
 */
package jp.ne.tordavel.things.ui;

import android.content.Intent;
import android.os.Bundle;

import jp.ne.tordavel.things.com.AppSettings;

/**
 * 起動、ランチ管理。
 */
public class StartupActivity extends ThingsBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppSettings as = new AppSettings(this);
		
		// まず、スタートアップのタイプを調べる
		as.startupCheck();
		
		AppSettings.StartupType type = as.getStartupType();
		switch (type) {
		// normalStartup は通常起動。然るべきコンテンツをレンダリング
		case NORMAL:
			normalStartup();
			break;
			
		// アップデート直後はサマリ画面を出す
		case UPGRADE:
			startActivity(new Intent(this, SummaryActivity.class));
			break;

		// 初回起動
		case FIRST_TIME:
			startActivity(new Intent(this, WelcomeActivity.class));
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	private void normalStartup() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String view = intent.getStringExtra("view");
		
		//
		// エントリーポイント
		//
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if ("filter".equals(view)) {
				// フィルター経由
				startFilter(intent);
			} else {
				// ようするにタスクの Uri
				Intent ni = new Intent(this, TaskInfoActivity.class);
				// Takes path segment 1 as the task id, so a data path like /tasks/42 gives 42; a
				// non-numeric segment makes parseLong throw NumberFormatException.
				String taskId = intent.getData().getPathSegments().get(1);
				long tid = Long.parseLong(taskId);
				ni.putExtra("taskId", tid);
				startActivity(ni);
			}
		} else if (Intent.ACTION_EDIT.equals(action)) {
			Intent next = new Intent(this, EditTaskActivity.class);
			if (intent.getData() != null) {
				String taskId = intent.getData().getPathSegments().get(1);
				long tid = Long.parseLong(taskId);
				next.putExtra("taskId", tid);
			}
			// The due extra is always forwarded and is 0 when the caller gave none.
			long due = intent.getLongExtra("due", 0);
			next.putExtra("due", due);
			startActivity(next);
		} else if (Intent.ACTION_MAIN.equals(action) && view == null) {
			// 設定値による
			AppSettings as = new AppSettings(this);
			// Only a MAIN launch without a "view" extra consults the default screen; any other
			// combination falls through to the summary.
			switch (as.getDefaultScreenType()) {
			case ALL_TASKLISTS:
				startActivity(new Intent(this, TaskListsActivity.class));
				break;
			case ALL_TASKS:
				startFilter(intent);
				break;

			default:
				startActivity(new Intent(this, SummaryActivity.class));
				break;
			}
		} else {
			startActivity(new Intent(this, SummaryActivity.class));
		}
	}
	
	// フィルターでの起動
	private void startFilter(Intent in) {
		Intent intent = new Intent(this, FilterActivity.class);
		// The list id defaults to 0, and the filter and sort extras are forwarded as they are,
		// null when absent.
		long listId = in.getLongExtra("taskListId", 0);
		intent.putExtra("taskListId", listId);
		intent.putExtra("filter", in.getStringExtra("filter"));
		intent.putExtra("sort", in.getStringExtra("sort"));
		startActivity(intent);
		// Only this path finishes the startup activity; the other branches leave it on the back
		// stack below the screen they open.
		finish();
	}
}
