/*
 * Detail page for one task. It inflates its layout into itself, fills the title, completion box,
 * notes, due date and list styling from a task, and writes the user's changes straight back to the
 * store. The completion box, the quick due buttons (today, tomorrow, next week, clear), the date
 * picker and the list chooser each update the task, save it and show a toast. setTask must be
 * called before any handler runs, since they all read mTask; updateContents reloads the task from
 * the provider and binds it again.
 */
package jp.ne.tordavel.things.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalia.tools.dialog.MoaiDatePickerDialog;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

public class TaskInfoView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private RelativeLayout mBody;
	private MTask mTask;
	private CheckBox    mCheckBox;
	private TextView    mTitle;
	private Button		mDue;
	private TextView	mNotes;
	private Button		mTaskList;
	private Button		mTodayButton;
	private Button		mTomorrowButton;
	private Button		mNextWeekButton;
	private Button		mClearButton;
	private ImageView   mIcon;
	
	public TaskInfoView(Context context) {
		super(context);
		rebuildLayout(context);
	}

	private void rebuildLayout(Context context) {
		// Clears existing children so that a repeated call does not stack inflated layouts.
		removeAllViewsInLayout();
		// Inflating with this view as root attaches the layout to it and returns the root itself,
		// so mBody is this layout.
		mBody = (RelativeLayout) inflate(context, R.layout.task_info_view, this);
		mCheckBox = (CheckBox) mBody.findViewById(R.id.check);
		mIcon = (ImageView) findViewById(R.id.icon);
		mTitle = (TextView) mBody.findViewById(R.id.title);
		mDue = (Button) mBody.findViewById(R.id.due);
		mNotes = (TextView) mBody.findViewById(R.id.notes);
		mTaskList = (Button) findViewById(R.id.tasklist);
		mTodayButton = (Button) findViewById(R.id.today);
		mTomorrowButton = (Button) findViewById(R.id.tomorrow);
		mNextWeekButton = (Button) findViewById(R.id.next_week);
		mClearButton = (Button) findViewById(R.id.clear);
		
		mDue.setOnClickListener(this);
		mTaskList.setOnClickListener(this);
		mTodayButton.setOnClickListener(this);
		mTomorrowButton.setOnClickListener(this);
		mNextWeekButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		mCheckBox.setOnCheckedChangeListener(null);
	}
	
	/**
	 * Removes the checkbox listener while binding so that setChecked does not fire
	 * onCheckedChanged and save the task just because it is being displayed. The listener is
	 * attached again once the fields are set.
	 */
	public void setTask(MTask task) {
		mCheckBox.setOnCheckedChangeListener(null);
		mTask = task;
		mTitle.setText(task.getTitle());
		mCheckBox.setChecked(task.isCompleted());
		mNotes.setText(task.getNotes());
		// A null due, or one at zero millis, shows the placeholder label. Any other due is
		// formatted with the locale's date format (%x).
		if(task.getDue() != null && (task.getDue().toMillis(false) != 0)) {
			mDue.setText(task.getDue().format("%x"));
		} else {
			mDue.setText(R.string.label_due);
		}
		mCheckBox.setOnCheckedChangeListener(this);
		// The header background, title colour and icon all come from the task's list.
		MTaskList taskList = mTask.getTaskList(getContext());
		mTaskList.setText(taskList.getTitle());
		findViewById(R.id.header).setBackgroundColor(taskList.getBgColor());
		mTitle.setTextColor(taskList.getFgColor());
		mIcon.setImageResource(taskList.getIcon().getDrawableId());
	}
	
	public MTask getTask() {
		return mTask;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The date and list buttons open dialogs. The quick buttons below set the due date in
		// place and save it.
		if(v == mDue) {
			doDue();
		} else if(v == mTaskList) {
			doTaskList();
		}
		final MTask task = mTask;
		// The task's own Time object is reused and changed when it exists; a new one is created
		// only when the task has no due date.
		Time due = mTask.getDue();
		if(v == mTodayButton) {
			if(due == null) {
				due = new Time();
			}
			due.setToNow();
			due.normalize(false);
			doSaveDue(task, due);
		}
		if(v == mTomorrowButton) {
			if(due == null) {
				due = new Time();
			}
			due.setToNow();
			due.normalize(false);
			// Adding to monthDay can run past the month's end, and normalize(true) carries the
			// overflow, so 31 January plus one becomes 1 February.
			due.monthDay++;
			due.normalize(true);
			doSaveDue(task, due);
		}
		if(v == mNextWeekButton) {
			if(due == null) {
				due = new Time();
			}
			due.setToNow();
			due.normalize(false);
			// Uses the same carry as above, so 28 December plus seven becomes 4 January of the
			// next year.
			due.monthDay += 7;
			due.normalize(true);
			doSaveDue(task, due);
		}
		if(v == mClearButton) {
			// A null due is stored, which setTask then shows as the placeholder label.
			task.setDue(null);
			doSaveDue(task, null);
		}
	}

	/**
	 * Lists every task list in a single-choice dialog with the task's current list preselected.
	 * Picking a different list moves the task, updates the button text and shows a toast; picking
	 * the same list only closes the dialog.
	 */
	private void doTaskList() {
		final List<MTaskList> taskLists = MTaskList.findAll(getContext());
		String[] taskListNames = new String[taskLists.size()];
		for(int i = 0; i < taskLists.size(); i++) {
			taskListNames[i] = taskLists.get(i).getTitle();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MTaskList tl = taskLists.get(which);
				if(mTask.getTasklistId() != tl.getId()) {
					mTask.moveTaskList(getContext(), tl.getId());
					mTaskList.setText(tl.getTitle());
					showSaved();
				}
				dialog.dismiss();
			}
		};
		builder.setTitle(R.string.label_tasklists);
		// Stays on the first entry when the task's list id matches none of the lists.
		int ix = 0;
		for(int i = 0; i < taskLists.size(); i++) {
			if(taskLists.get(i).getId() == mTask.getTasklistId()) {
				ix = i;
			}
		}
		builder.setSingleChoiceItems(taskListNames, ix , listener );
		builder.show();
	}

	private void doDue() {
		MoaiDatePickerDialog.OnDateSelectListener listener = new MoaiDatePickerDialog.OnDateSelectListener() {
			
			@Override
			public void onDateSelect(MoaiDatePickerDialog dialog, Time date) {
				// The chosen date goes through doSaveDue, so it is saved and the view is bound
				// again.
				doSaveDue(mTask, date);
			}
		};
		new MoaiDatePickerDialog(getContext(), mTask.getDue(), 0, listener).show();
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked marks the task completed and unchecked marks it as needing action. Either way
		// the task is saved at once.
		if(isChecked) {
			mTask.setStatus(MTaskStatus.COMPLETED);
		} else {
			mTask.setStatus(MTaskStatus.NEEDS_ACTION);
		}
		mTask.save(getContext());
		showSaved();
	}

	/**
	 * 
	 * Proxy method to show a save message.
	 */
	private void showSaved() {
		Toast.makeText(getContext(), R.string.message_task_saved, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * Proxy method to save task due.
	 */
	private void doSaveDue(MTask task, Time date) {
		// Saves the task, then binds it again with setTask so the due button shows the new date.
		task.setDue(date);
		task.save(getContext());
		setTask(task);
		Toast.makeText(getContext(), R.string.message_task_saved, Toast.LENGTH_SHORT).show();
	}

    public void updateContents() {
        // Reloads this task's row by its URI. If no row comes back the view keeps its current
        // contents; otherwise it is bound to a new task object built from the row. The cursor is
        // closed on both paths.
        Cursor cursor = getContext().getContentResolver().query(mTask.getUri(), MTask.PROJECTION, null, null, null);
        if(!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        MTask updated = new MTask(cursor);
        setTask(updated);
        cursor.close();
    }
	
}
