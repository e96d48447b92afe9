/*
 * Binds a list of tasks to rows of a list view and turns each row's checkbox into a completion
 * toggle that is saved at once. update() supplies the tasks and decides whether each row shows its
 * task list's name, then getView() paints every row from the task and its list: colours, icon, due
 * date (red when overdue) and check state. Ticking a box reaches onCheckedChanged(), which finds
 * the task through the checkbox tag, saves the new status and redraws the list. setEnabled() can
 * make every row unclickable.
 */
package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.MTaskStatus;

/**
 * Adapter for Tasks
 */
public class TasksAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Tasks being shown; null until update() is first called, and getCount() then reports 0.
     */
    private List<MTask> mList;
    /**
     * Only tested for null in getView(): non-null means rows show their task list's title.
     */
    private List<MTaskList> mTaskLists;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * When false, areAllItemsEnabled() and isEnabled() report every row as disabled.
     */
    private boolean mEnabled = true;

    /**
     * Constructor
     */
    public TasksAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public MTask getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tasks_row, null);
        }
        // Looks the child views up again on every call, including for recycled rows.
        ViewHolder vh = new ViewHolder(convertView);
        // The listener is detached while the row is filled, because setChecked() below would
        // otherwise fire onCheckedChanged() for the new task and could flip and save its status.
        vh.check.setOnCheckedChangeListener(null);

        final MTask task = getItem(position);
        vh.title.setText(task.getTitle());
        vh.due.setText(task.getDueString());
        // The tag is how onCheckedChanged() finds which task a checkbox belongs to.
        vh.check.setTag(task);

        // Resets everything a recycled row may still carry from the task it showed before.
        vh.taskList.setVisibility(View.GONE);
        // default UI
        vh.icon.setImageResource(MTaskList.Icon.BLANK.getDrawableId());
        convertView.setBackgroundColor(Color.TRANSPARENT);
        vh.check.setChecked(false);
        vh.title.setTextColor(Color.BLACK);
        vh.due.setTextColor(Color.BLACK);
        vh.taskList.setVisibility(View.VISIBLE);

        // highlight overdue tasks
        Time now = ThingsToDoUtils.now();
        if (task.getDue() != null) {
            // Comparing Julian day numbers ignores the time of day: a task due yesterday gives
            // taskDay = nowDay - 1 and turns red, while one due earlier today gives equal days and
            // stays black.
            int taskDay = Time.getJulianDay(task.getDue().toMillis(false), task.getDue().gmtoff);
            int nowDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
            if (taskDay < nowDay) {
                vh.due.setTextColor(Color.RED);
            }
        }
        // UI update
        MTaskList taskList = task.getTaskList(mContext);
        // Completed rows use fixed grey styling; open rows take their foreground and background
        // colours from their task list.
        if (task.isCompleted()) {
            vh.check.setChecked(true);
            vh.title.setTextColor(Color.GRAY);
            convertView.setBackgroundColor(Color.argb(20, 0, 0, 0));
        } else {
            vh.title.setTextColor(taskList.getFgColor());
            convertView.setBackgroundColor(taskList.getBgColor());
        }
        vh.icon.setImageResource(taskList.getIcon().getDrawableId());
        if (mTaskLists != null){
            vh.taskList.setText(taskList.getTitle());
            vh.taskList.setVisibility(View.VISIBLE);
        } else {
            vh.taskList.setVisibility(View.GONE);
        }
        // Reattached only now, so later taps by the user are the only changes that reach
        // onCheckedChanged().
        vh.check.setOnCheckedChangeListener(this);
        return convertView;
    }

    /**
     * A taskListId of 0 stands for all lists, where rows need the list label; for a single list
     * the label is hidden.
     */
    public void update(List<MTask> list, long taskListId) {
        mList = list;
        if (taskListId == 0) {
            mTaskLists = MTaskList.findAll(mContext);
        } else {
            mTaskLists = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MTask task = (MTask) buttonView.getTag();
        boolean completed = task.isCompleted();
        // Skips events that match the stored status, so only a real change is saved.
        if (isChecked != completed) {
            if (isChecked) {
                task.setStatus(MTaskStatus.COMPLETED);
            } else {
                task.setStatus(MTaskStatus.NEEDS_ACTION);
            }
            task.save(mContext);
            // Redraws rows so the new state's colours and background show.
            notifyDataSetChanged();
        }
    }

    public void setEnabled(boolean flag) {
        mEnabled = flag;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        // Applies mEnabled on top of the base adapter's own answer for the row.
        return mEnabled && super.isEnabled(position);
    }

    /**
     * Holds the row's child views, found by id in the tasks_row layout.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView due;
        public CheckBox check;
        public TextView taskList;
        public ImageView icon;
        public ViewHolder(View row) {
            title = (TextView) row.findViewById(R.id.title);
            due = (TextView) row.findViewById(R.id.due);
            check = (CheckBox) row.findViewById(R.id.check);
            taskList = (TextView) row.findViewById(R.id.tasklist);
            icon = (ImageView) row.findViewById(R.id.icon);
        }
    }

}
