/*
 * Configuration screen shown when a home-screen widget is added. It reads the widget id from the
 * launching intent and fills four spinners: style, task list, filter and sort. Every spinner
 * change rebuilds the suggested title from the chosen list and filter, and the title field is only
 * editable while "show title bar" is checked. Finish stores the choices in WidgetPreference under
 * the widget id, returns that id as the result and broadcasts a widget update request.
 */
package jp.ne.tordavel.things.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;
import jp.ne.tordavel.things.pref.WidgetPreference;

/**
 * Configuration Activity of Widget
 *
 */
public class WidgetConfigureActivity extends Activity implements View.OnClickListener,
                                               AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    private Spinner mStyles;
    private ArrayAdapter<String> mStylesAdapter;
    private Spinner mTaskLists;
    private ArrayAdapter<String> mTaskListsAdapter;
    private Spinner mFilters;
    private ArrayAdapter<String> mFiltersAdapter;
    private Spinner mSorts;
    private ArrayAdapter<String> mSortsAdapter;
    /**
     * Widget being configured; it keys the saved preferences and is returned in the result.
     */
    private int mAppWidgetId;
    private Button mFinish;
    private Button mCancel;
    /**
     * Indexed in step with the task-list spinner, with a placeholder at position 0 for the "all"
     * entry.
     */
    private List<MTaskList> mTaskListsData;
    private EditText mTitle;
    private CheckBox mShowTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that leaving by back or Cancel reports the configuration as cancelled to
        // the widget host.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // keep the keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.widget_configure);

        mStyles    = (Spinner) findViewById(R.id.styles);
        mTaskLists = (Spinner) findViewById(R.id.tasklists);
        mFilters   = (Spinner) findViewById(R.id.filters);
        mSorts     = (Spinner) findViewById(R.id.sorts);
        mFinish    = (Button)  findViewById(R.id.finish);
        mCancel    = (Button)  findViewById(R.id.cancel);
        mShowTitleBar = (CheckBox) findViewById(R.id.show_titlebar);
        mTitle = (EditText) findViewById(R.id.title);

        mFinish.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        mStylesAdapter    = ThingsToDoUtils.createSpinnerAdapter(this);
        mTaskListsAdapter = ThingsToDoUtils.createSpinnerAdapter(this);
        mFiltersAdapter   = ThingsToDoUtils.createSpinnerAdapter(this);
        mSortsAdapter = ThingsToDoUtils.createSpinnerAdapter(this);

        mStyles.setAdapter(mStylesAdapter);
        mTaskLists.setAdapter(mTaskListsAdapter);
        mFilters.setAdapter(mFiltersAdapter);
        mSorts.setAdapter(mSortsAdapter);

        mStyles.setOnItemSelectedListener(this);
        mTaskLists.setOnItemSelectedListener(this);
        mFilters.setOnItemSelectedListener(this);
        mSorts.setOnItemSelectedListener(this);

        // Disabled until the title bar checkbox is ticked; see onCheckedChanged().
        mTitle.setEnabled(false);
        mShowTitleBar.setOnCheckedChangeListener(this);

        createStyles();
        createTaskLists();
        createFilters();
        createSorts();
        mStyles.requestFocus();
    }

    private void createStyles() {
        mStylesAdapter.add("Flooded");
    }

    /**
     * Spinner entries are the "all" label then each list's title, so position n maps to
     * mTaskListsData index n once the placeholder is inserted.
     */
    private void createTaskLists() {
        mTaskListsData = MTaskList.findAll(this);
        mTaskListsAdapter.add(getString(R.string.label_all));
        for (MTaskList tl : mTaskListsData) {
            mTaskListsAdapter.add(tl.getTitle());
        }
        // placeholder matching the "all" entry at position 0
        mTaskListsData.add(0, new MTaskList());
    }

    private void createFilters() {
        // Entries follow values() order, which createData() relies on to turn a spinner position
        // back into a TaskFilterType.
        for (TaskFilterType type : TaskFilterType.values()) {
            mFiltersAdapter.add(getString(type.getTitleId()));
        }
    }

    private void createSorts() {
        for (TaskSortType type : TaskSortType.values()) {
            mSortsAdapter.add(getString(type.getTitleId()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mFinish) {
            WidgetPreference.Data data = createData();
            // Preferences are written before the result is set and the update broadcast sent, so
            // the update can read them.
            WidgetPreference.saveData(this, mAppWidgetId, data);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
            // update requested broadcast
            sendBroadcast(new Intent("jp.ne.tordavel.things.action.WIDGET_UPDATE"));
        } else if (v == mCancel) {
            finish();
        }
    }

    public WidgetPreference.Data createData() {
        WidgetPreference.Data data = new WidgetPreference.Data();
        // Each spinner position indexes the matching list or enum values(); position 0 of the
        // task-list spinner resolves to the placeholder list.
        data.taskListId = mTaskListsData.get(mTaskLists.getSelectedItemPosition()).getId();
        data.filter = TaskFilterType.values()[mFilters.getSelectedItemPosition()];
        data.sort   = TaskSortType.values()[mSorts.getSelectedItemPosition()];
        data.showTitleBar = mShowTitleBar.isChecked();
        data.title  = mTitle.getText().toString();
        return data;
    }

    /**
     * For a list titled "Work", the text becomes "Work:" followed by the filter's title; an id of
     * 0 gives just the filter title. Any text typed into the field is overwritten.
     */
    public void updateTitle() {
        WidgetPreference.Data data = createData();
        StringBuffer title = new StringBuffer();
        if (data.taskListId != 0L) {
            title.append(MTaskList.findById(this, data.taskListId).getTitle());
            title.append(":");
        }
        title.append(getString(data.filter.getTitleId()));
        mTitle.setText(title.toString());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Fires for each of the four spinners, including the style and sort spinners that do not
        // affect the title.
        updateTitle();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ties editing of the title to whether the title bar will be shown.
        mTitle.setEnabled(isChecked);
        mTitle.setFocusable(isChecked);
    }
}
