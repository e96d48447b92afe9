/*
 * Read-only detail screen for the one repetition named by the intent's data URI. On each resume it
 * queries that row, wraps it in MRepetition and fills the labels: basis, current and next due
 * dates, task list, repetition type, interval and preparation days. It then rebuilds a history
 * list from MRepetitionLog rows. Edit opens EditRepetitionActivity on the same URI and closes this
 * screen; Close just finishes.
 */
package jp.ne.tordavel.things.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;
import jp.ne.tordavel.things.model.MRepetitionLog;

public class RepetitionInfoActivity extends ThingsBaseActivity implements
		View.OnClickListener {

	private TextView mTitle;
	private TextView mBasisDueDate;
	private TextView mCurrentDueDate;
	private TextView mNextDueDate;
	private TextView mTaskList;
	private TextView mRepetitionType;
	private TextView mIntervalType;
	private TextView mPreparationDays;
	private Button mEditButton;
	private Button mCloseButton;
	private LinearLayout mHistoryFrame;

	private MRepetition mRepetition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repetition_info);

		mTitle = (TextView) findViewById(R.id.title);
		mBasisDueDate = (TextView) findViewById(R.id.basis_due_date);
		mCurrentDueDate = (TextView) findViewById(R.id.current_due_date);
		mNextDueDate = (TextView) findViewById(R.id.next_due_date);
		mTaskList = (TextView) findViewById(R.id.tasklist);
		mRepetitionType = (TextView) findViewById(R.id.repetition_type);
		mIntervalType = (TextView) findViewById(R.id.interval_type);
		mPreparationDays = (TextView) findViewById(R.id.preparation_days);
		mEditButton = (Button) findViewById(R.id.edit);
		mCloseButton = (Button) findViewById(R.id.close);
		mHistoryFrame = (LinearLayout) findViewById(R.id.history_frame);

		mEditButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Uri uri = getIntent().getData();
		// managedQuery ties the cursor to the activity lifecycle. The URI must point to an
		// existing row, because the cursor is read right after moveToFirst.
		Cursor c = managedQuery(uri, MRepetition.PROJECTION, null, null, null);
		c.moveToFirst();
		mRepetition = new MRepetition(c);

		// The row is read again on every resume, so the screen reflects the stored data each time
		// it returns to the front.
		update();
	}

	private void update() {
		mTitle.setText(mRepetition.getTitle());

		mBasisDueDate.setText(ThingsToDoUtils.formatLongDate(this,
				mRepetition.getBasisDueDate()));

		Time currentDueDate = mRepetition.getCurrentDueDate(this);
		// A null current due date is shown as the message_no_tasks string.
		if (currentDueDate == null) {
			mCurrentDueDate.setText(R.string.message_no_tasks);
		} else {
			mCurrentDueDate.setText(ThingsToDoUtils.formatLongDate(this,
					currentDueDate));
		}

		mNextDueDate.setText(ThingsToDoUtils.formatLongDate(this,
				mRepetition.getNextDueDate()));

		mTaskList.setText(mRepetition.getTaskList(this).getTitle());
		mRepetitionType.setText(getString(mRepetition.getType()
				.getLabelResource()));

		// The quantity is followed by the interval type's label, so 3 gives "3 " plus that label.
		mIntervalType.setText(mRepetition.getIntervalQuantity() + " "
				+ getString(mRepetition.getIntervalType().getLabelResource()));

		// Appending "" makes a String, so setText(CharSequence) is used and not the overload that
		// takes a resource id.
		mPreparationDays.setText(mRepetition.getPreparationDays() + "");

		// update runs on every resume, so the old history rows are removed first or they would
		// appear twice.
		mHistoryFrame.removeAllViews();
		List<MRepetitionLog> logs = mRepetition.findLogs(this);
		for (MRepetitionLog log : logs) {
			// Each history entry inflates its own row with no parent, then is appended to the
			// frame below.
			View v = getLayoutInflater().inflate(R.layout.repetition_log, null);
			TextView ts = (TextView) v.findViewById(R.id.timestamp);
			TextView mes = (TextView) v.findViewById(R.id.message);
			ts.setText(ThingsToDoUtils.formatLongDateTime(this,
					log.getCreated()));

			// The row message is the log type's label followed by the log's own message.
			String s = getString(log.getLogType().getLabelId()) + " "
					+ log.getMessage();
			mes.setText(s);

			mHistoryFrame.addView(v);
		}

		// With no logs, one placeholder row with an empty timestamp keeps the history area from
		// being blank.
		if (logs.size() == 0) {
			View v = getLayoutInflater().inflate(R.layout.repetition_log, null);
			TextView ts = (TextView) v.findViewById(R.id.timestamp);
			TextView mes = (TextView) v.findViewById(R.id.message);
			ts.setText("");
			mes.setText("No history");

			mHistoryFrame.addView(v);
		}

	}

	@Override
	public void onClick(View v) {
		// The two checks are separate ifs, but each button is a distinct view, so at most one
		// branch runs.
		if (v == mCloseButton) {
			finish();
		}

		if (v == mEditButton) {
			final Intent intent = new Intent(this,
					EditRepetitionActivity.class);
			intent.setData(mRepetition.getUri());
			startActivity(intent);
			// Finishing after starting the editor means Back from the editor does not return to
			// this screen.
			finish();
		}
	}
}
