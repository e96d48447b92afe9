/*
 * Screen that adds or edits one task. onCreate loads the task named by extra taskId, or else
 * starts a new task in list taskListId, and an optional due extra in epoch millis overrides the
 * due date. The list spinner is filled from task lists whose sync_action is not delete. The date
 * picker writes straight into mTask, and Finish copies the text fields back and saves; Cancel just
 * finishes.
 */
package jp.ne.tordavel.things.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.cytalia.tools.dialog.MoaiDatePickerDialog;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;

/**
 * タスクの追加・編集 (extra: taskId, taskListId, due)
 */
public class EditTaskActivity extends ThingsBaseActivity implements View.OnClickListener {

	private MTask mTask;
	private EditText mTitle;
	private EditText mNotes;
	private Button mDue;
	private Spinner mTaskList;
	private Button mFinishButton;
	private Button mCancelButton;
	private TaskListsPopupAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_task);
		mTitle = (EditText) findViewById(R.id.title);
		mNotes = (EditText) findViewById(R.id.notes);
		mDue = (Button) findViewById(R.id.due);
		mTaskList = (Spinner) findViewById(R.id.tasklist);
		mFinishButton = (Button) findViewById(R.id.finish);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mDue.setOnClickListener(this);
		mFinishButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		mAdapter = new TaskListsPopupAdapter(this, true, false, managedQuery(
				ThingsToDoUtils.TASKLISTS_URI, MTaskList.PROJECTION, "sync_action <> 'delete'", null, null));
		mTaskList.setAdapter(mAdapter);

		Intent intent = getIntent();
		long taskId = intent.getLongExtra("taskId", 0);
		// A taskId of 0, or one that findById does not resolve, both lead to a new task.
		mTask = taskId != 0 ? MTask.findById(this, taskId) : null;
		if (mTask == null) {
			setTitle(R.string.label_add_task);
			mTask = new MTask();
			// Without the extra, the new task's list id is 0.
			mTask.setTasklistId(intent.getLongExtra("taskListId", 0));
		} else {
			setTitle(R.string.label_edit);
			mTitle.setText(mTask.getTitle());
			mNotes.setText(mTask.getNotes());
		}
		long due = intent.getLongExtra("due", 0);
		// 0 means the extra is absent, so a due date at epoch 0 cannot be passed in.
		if (due != 0) {
			Time t = new Time();
			t.set(due);
			mTask.setDue(t);
		}
		// Math.max turns a negative index from indexOf into the first row, for example for list id
		// 0.
		mTaskList.setSelection(Math.max(0, mAdapter.indexOf(mTask.getTasklistId())));
		mDue.setText(mTask.getDueButtonString(this));
	}

	@Override
	public void onClick(View v) {
		if (v == mDue) {
			// The chosen date goes into mTask at once, but nothing reaches storage until Finish.
			new MoaiDatePickerDialog(this, mTask.getDue(), 0, new MoaiDatePickerDialog.OnDateSelectListener() {
				@Override
				public void onDateSelect(MoaiDatePickerDialog picker, Time selected) {
					mTask.setDue(selected);
					mDue.setText(mTask.getDueButtonString(EditTaskActivity.this));
				}
			}).show();
		} else if (v == mFinishButton) {
			doSave();
		} else if (v == mCancelButton) {
			finish();
		}
	}

	private void doSave() {
		mTask.setTitle(mTitle.getText().toString());
		mTask.setNotes(mNotes.getText().toString());
		long taskListId = mTaskList.getSelectedItemId();
		// Only an existing task (id > 0) whose list changed goes through moveTaskList. A new task
		// just takes the selected list and is saved.
		if (mTask.getId() > 0 && taskListId != mTask.getTasklistId()) {
			// 別のリストへは移動 (削除して新規)
			mTask.moveTaskList(this, taskListId);
		} else {
			mTask.setTasklistId(taskListId);
			mTask.save(this);
		}
		showToast(getString(R.string.message_task_saved), false);
		finish();
	}
}
