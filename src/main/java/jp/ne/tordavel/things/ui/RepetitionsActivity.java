/*
 * Lists the repeating-task definitions from the repetitions content URI and lets the user open,
 * edit, delete or add one, or run a check that creates tasks from them. onResume loads a managed
 * query into RepetitionsAdapter and registers a ContentObserver that re-queries on changes, and
 * onPause unregisters it, so the list refreshes only while the screen is visible. Row clicks open
 * RepetitionInfoActivity. The context menu edits a row or deletes it after confirmation. The check
 * button starts a RepetitionTaskWorker whose callbacks report progress and results as toasts.
 */
package jp.ne.tordavel.things.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cytalia.tools.task.WorkerThread;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;
import jp.ne.tordavel.things.service.RepetitionTaskWorker;

public class RepetitionsActivity extends ThingsBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mList;
	private Button mAddButton;
	private Button mCheckButton;
	private RepetitionsAdapter mAdapter;
	/**
	 * A new observer is created on every onResume, and onPause unregisters that same instance, so
	 * registrations pair one-to-one with each visible period.
	 */
	private ContentObserver mObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repetitions);
		
		mList = (ListView)findViewById(R.id.list);
		mAddButton = (Button)findViewById(R.id.add);
		mCheckButton = (Button)findViewById(R.id.check);
		mList.setOnItemClickListener(this);
		mAddButton.setOnClickListener(this);
		mCheckButton.setOnClickListener(this);
		
		mAdapter = new RepetitionsAdapter(this);
		mList.setAdapter(mAdapter);
		registerForContextMenu(mList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Initial load, so the list is filled before any change notification arrives;
		// adapter.update closes the cursor it replaces.
		mAdapter.update(managedQuery(ThingsToDoUtils.REPETITIONS_URI, MRepetition.PROJECTION, null, null, null));
		mObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				mAdapter.update(managedQuery(ThingsToDoUtils.REPETITIONS_URI, MRepetition.PROJECTION, null, null, null));
			}
		};
		// The true flag also reports changes to URIs below REPETITIONS_URI, such as a single
		// repetition's row, so each one triggers a re-query.
		getContentResolver().registerContentObserver(ThingsToDoUtils.REPETITIONS_URI, true, mObserver);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {
		// A row that is not an MRepetition opens the editor with no data URI, as the add button
		// does.
		Object item = mList.getItemAtPosition(position);
		Intent intent;
		if (item instanceof MRepetition) {
			intent = new Intent(this, RepetitionInfoActivity.class);
			MRepetition rep = (MRepetition)item;
			intent.setData(rep.getUri());
		} else{
			intent = new Intent(this, EditRepetitionActivity.class);
		}
		startActivity(intent);
	}
	
	
	/*-------------------------------------------------------------------------
	 * コンテキストメニュー
	 -------------------------------------------------------------------------*/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		Object item = mList.getItemAtPosition(acmi.position);
		// Items are inflated only for MRepetition rows; for any other row the menu gets no
		// entries.
		if (item instanceof MRepetition) {
			MRepetition rep = (MRepetition)item;
			menu.setHeaderTitle(rep.getTitle());
			inflater.inflate(R.menu.repetition_menu, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// True marks the item as handled; unknown ids fall through to the superclass result.
		boolean remain = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The position in the menu info is the row the menu was opened on, so this is the
		// repetition named in the header.
		MRepetition selected = (MRepetition)mList.getItemAtPosition(info.position);
		switch (item.getItemId()) {
		case R.id.edit:
			Intent intent = new Intent(this, EditRepetitionActivity.class);
			intent.setData(selected.getUri());
			startActivity(intent);
			break;
		case R.id.delete:
			doDelete(selected);
			break;
		
		default:
			remain = super.onContextItemSelected(item);
			break;
		}
		
		return remain;
	}
	
	/**
	 * Nothing is deleted until the positive button is pressed; the cancel button has a null
	 * listener and only dismisses the dialog.
	 */
	private void doDelete(final MRepetition selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.label_delete);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(selected.getTitle() + ": " + getString(R.string.message_delete_repetition));
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RepetitionsActivity context = RepetitionsActivity.this;
				selected.delete(context);
				Toast.makeText(context, R.string.label_repetition_deleted, Toast.LENGTH_SHORT).show();
			}
		};
		builder.setPositiveButton(R.string.label_ok, okListener);
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.show();
	}
	
	

	@Override
	public void onClick(View v) {
		// Both checks run, but a view can equal only one of the two buttons.
		if (v == mAddButton) {
			startActivity(new Intent(this, EditRepetitionActivity.class));
		}
		if (v == mCheckButton) {
			doCheck();
		}
	}
	
	/**
	 * Runs the repetition check in the background. A Handler created on the calling UI thread is
	 * passed to the worker together with the listener.
	 */
	private void doCheck() {
		WorkerThread.WorkerListener l = new WorkerThread.WorkerListener() {
			@Override
			public void onWorkerMessage(WorkerThread worker, Object message) {
				showToast(message.toString(), false);
			}
			
			@Override
			public void onWorkerException(WorkerThread worker, final Exception e) {
				showToast("Error: " + e.toString(), true);
			}
			
			@Override
			public void onWorkerFinish(WorkerThread worker) {
				RepetitionTaskWorker rtw = (RepetitionTaskWorker)worker;
				// The number of tasks the worker created decides the result toast: with 0 a plain
				// "finished" text is shown; with 3, for example, message_repetition_checked is
				// formatted with 3 and the flag is set to true.
				int count = rtw.getCreatedTasks().size();
				if (count == 0) {
					showToast(getString(R.string.message_checking_finished), false);
				} else {
					String message = getString(R.string.message_repetition_checked, Integer.valueOf(count));
					showToast(message, true);
				}
			}
		};
		
		new RepetitionTaskWorker(this, new Handler(), l).start();
		// start() returns immediately, so this toast appears while the worker is still running,
		// before its callbacks.
		showToast(getString(R.string.message_checking_started), false);
	}
}
