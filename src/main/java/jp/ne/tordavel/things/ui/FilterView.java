/*
 * A single pager page: a ListView of tasks loaded by MTask.findByFilter for one list id, filter
 * and sort and shown through a TasksAdapter. setFilter stores the three values and reloads only
 * when one of them changes or a reload is forced, while updateContents reloads with the values
 * already stored. Tapping a row opens TaskInfoActivity and passes along this page's list, filter
 * and sort.
 */
package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;

public class FilterView extends RelativeLayout implements AdapterView.OnItemClickListener {

	private TasksAdapter mAdapter;
	private ListView mListView;
	private TaskFilterType mFilterType;
	private TaskSortType mSortType;
	private long mTaskListId;
	private boolean mViewLock;

	public FilterView(Context context) {
		super(context);
		inflate(context, R.layout.filter_view, this);
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new TasksAdapter(context);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	public void setFilter(long taskListId, TaskFilterType filterType,
			TaskSortType sortType, boolean forceReload) {
		// Enums are compared by identity. A call with the same values and forceReload false keeps
		// the current rows.
		if (forceReload || mTaskListId != taskListId
				|| filterType != mFilterType || sortType != mSortType) {
			mTaskListId = taskListId;
			mFilterType = filterType;
			mSortType = sortType;
			updateContents();
		} else {
			ThingsToDoUtils.log("SWITCHER: ignoring same filter (FilterView)");
		}
	}

	public void updateContents() {
		List<MTask> tasks = MTask.findByFilter(getContext(), mFilterType,
				mSortType, mTaskListId, false);
		// The adapter also receives the list id along with the tasks.
		mAdapter.update(tasks, mTaskListId);
	}

	public long getTaskListId() {
		return mTaskListId;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The task is loaded by the row id only to read whether it is completed, which is passed
		// as "includeCompleted".
		MTask t = MTask.findById(this.getContext(), id);
		Intent intent = new Intent(getContext(), TaskInfoActivity.class);
		intent.putExtra("taskId", id);
		intent.putExtra("taskListId", mTaskListId);
		// A null filter is sent as "ALL" and a null sort as "NATIVE_ORDER".
		intent.putExtra("filter", mFilterType == null ? "ALL" : mFilterType
				.name());
		intent.putExtra("sort", mSortType == null ? "NATIVE_ORDER"
				: mSortType.name());
		intent.putExtra("includeCompleted", t.isCompleted());
		this.getContext().startActivity(intent);

	}

}
