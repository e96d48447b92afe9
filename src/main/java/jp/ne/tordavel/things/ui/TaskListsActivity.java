/*
 * Main list of task lists. It shows the lists not marked for deletion, opens a list's tasks on
 * tap, and offers edit and delete from a long-press menu. Buttons open the list editor for a new
 * list, a summary screen and an all-tasks view. The list is queried again on resume and, while the
 * screen is resumed, on every change under the task lists URI, with the adapter receiving each new
 * cursor.
 */
package jp.ne.tordavel.things.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTaskList;
import jp.ne.tordavel.things.model.TaskFilterType;

public class TaskListsActivity extends ThingsBaseActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, View.OnClickListener{
	
	private Button mAddButton;
	private Button mAllTasksButton;
	private Button mSummaryButton;
	private Button mSortButton;
	private ListView mList;
	private TaskListsAdapter mAdapter;
	/**
	 * Handler on the thread that creates the activity, which delivers the observer callbacks that
	 * update the list.
	 */
	private Handler mHandler = new Handler();
	private ContentObserver mObserver = new ContentObserver(mHandler) {

		/* (non-Javadoc)
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			updateList();
		}
		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasklists);
        mList = (ListView) findViewById(R.id.list);
        mSummaryButton = (Button) findViewById(R.id.summary_button);
        mAddButton = (Button) findViewById(R.id.add_button);
        mAllTasksButton = (Button) findViewById(R.id.all_tasks_button);
        mSortButton = (Button) findViewById(R.id.sort_button);
        mSummaryButton.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mAllTasksButton.setOnClickListener(this);
        mSortButton.setOnClickListener(this);
        mAdapter = new TaskListsAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mList);
    }
	
	/* (non-Javadoc)
		 * @see android.app.Activity#onResume()
		 */
		@Override
		protected void onResume() {
			super.onResume();
			// Queries before observing resumes, so changes made on other screens appear at once.
			updateList();
			getContentResolver().registerContentObserver(ThingsToDoUtils.TASKLISTS_URI, true, mObserver);
		}

	/* (non-Javadoc)
		 * @see android.app.Activity#onPause()
		 */
		@Override
		protected void onPause() {
			super.onPause();
			getContentResolver().unregisterContentObserver(mObserver);
		}

    private void updateList() {
    	// Rows whose sync_action is 'delete' are left out, so lists waiting to be deleted do not
    	// appear. The adapter receives the new cursor.
    	Cursor cursor = getContentResolver().query(ThingsToDoUtils.TASKLISTS_URI, MTaskList.PROJECTION, "sync_action <> 'delete'", null, null);
    	mAdapter.update(cursor);
    }
	
	/* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Only rows whose item is an MTaskList get the menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = mList.getItemAtPosition(info.position);
        if(item instanceof MTaskList) {
            inflater.inflate(R.menu.tasklist_menu, menu);
        }
    }

	/* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The cast depends on the menu having been built only for MTaskList rows in
        // onCreateContextMenu.
        MTaskList tl = (MTaskList) mList.getItemAtPosition(info.position);
        switch(item.getItemId()) {
        case R.id.edit:
            editTaskList(tl);
            break;
        case R.id.delete:
            deleteTaskList(tl);
            break;
        }
        
        return super.onContextItemSelected(item);
    }

    private void deleteTaskList(final MTaskList tl) {
    	// At least one list must remain. With one list or none, a message is shown instead of the
    	// confirmation; with two or more, the confirmation appears.
    	if(MTaskList.findAll(this).size() <= 1) {
    		showMessageDialog(getString(R.string.message_last_tasklist_cannot_be_deleted),
    				getString(R.string.label_delete), null);
    	} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.label_delete);
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        // The confirmation message includes the number of tasks in the list.
	        builder.setMessage(getString(R.string.message_delete_tasklist, tl.getTaskCount(this)));
	        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                tl.delete(TaskListsActivity.this);
	            }
	        });
	        builder.setNegativeButton(R.string.label_cancel, null);
	        builder.show();
    	}
    }
	
	private void editTaskList(MTaskList tl) {
		Intent intent = new Intent(this, EditTasklistActivity.class);
		// The extra key here is tasklistId, while FilterActivity is given taskListId.
		intent.putExtra("tasklistId", tl.getId());
		startActivity(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Queries the lists again whenever a dialog that uses this activity as its dismiss
		// listener closes.
		updateList();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intent = new Intent(this, FilterActivity.class);
		// The row id from the adapter is passed as the list to filter by.
		intent.putExtra("taskListId", id);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if(v == mAddButton) {
			startActivity(new Intent(this, EditTasklistActivity.class));
		}
		if(v == mSummaryButton) {
			startActivity(new Intent(this, SummaryActivity.class));
		}
		if(v == mAllTasksButton) {
			Intent intent = new Intent(this, FilterActivity.class);
			// Passes the enum constant itself as a Serializable extra, not its name.
			intent.putExtra("filter", TaskFilterType.ALL);
			startActivity(intent);
		}
		if(v == mSortButton) {
		}
	}
	
}
