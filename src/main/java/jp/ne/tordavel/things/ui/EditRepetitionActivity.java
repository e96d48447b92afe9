/*
 * Lets the user create or edit one repetition rule. onCreate loads the rule from the intent's
 * content Uri, or starts a blank one whose basis date is today, and fills every widget from it.
 * The basis-date button and its picker change only mBasis and the button label. Finish runs
 * doSave, which checks the two number fields, copies every widget back into the same MRepetition
 * object and saves it. Each spinner position is used directly as an index: into mTaskLists for the
 * task list, and into the enum's values() for the repetition and interval types.
 */
package jp.ne.tordavel.things.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytalia.tools.dialog.MoaiDatePickerDialog;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MRepetition;
import jp.ne.tordavel.things.model.MTaskList;

/**
 * 繰り返しの追加・編集 (data: 繰り返しの Uri、無ければ新規)
 */
public class EditRepetitionActivity extends ThingsBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private EditText mTitle;
	private Spinner mTaskList;
	private Button mBasisDueDate;
	private Spinner mRepetitionType;
	private TextView mRepetitionSummary;
	private EditText mIntervalQuantity;
	private Spinner mIntervalType;
	private EditText mPreparationDays;
	private CheckBox mAddNumber;
	private EditText mNote;
	private CheckBox mActivated;
	private Button mFinish;
	private Button mCancel;

	/**
	 * Created in onCreate and changed in place by doSave, so any field no widget covers keeps the
	 * value it was loaded with when the rule is saved.
	 */
	private MRepetition mRepetition;
	private List<MTaskList> mTaskLists;
	/**
	 * The basis date picked on screen. It is kept apart from the rule's own basis date until
	 * Finish, so doSave can tell whether it changed.
	 */
	private Time mBasis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_repetition);

		mTitle = (EditText)findViewById(R.id.title);
		mTaskList = (Spinner)findViewById(R.id.tasklist);
		mBasisDueDate = (Button)findViewById(R.id.basis_due_date);
		mRepetitionType = (Spinner)findViewById(R.id.repetition_type);
		mRepetitionSummary = (TextView)findViewById(R.id.repetition_summary);
		mIntervalQuantity = (EditText)findViewById(R.id.interval_quantity);
		mIntervalType = (Spinner)findViewById(R.id.interval_type);
		mPreparationDays = (EditText)findViewById(R.id.preparation_days);
		mAddNumber = (CheckBox)findViewById(R.id.add_number);
		mNote = (EditText)findViewById(R.id.note);
		mActivated = (CheckBox)findViewById(R.id.activated);
		mFinish = (Button)findViewById(R.id.finish);
		mCancel = (Button)findViewById(R.id.cancel);

		mBasisDueDate.setOnClickListener(this);
		mFinish.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mRepetition = new MRepetition();
		// Default for a new rule only. If the intent has a Uri, the rule read from the database
		// replaces this object.
		mRepetition.setBasisDueDate(ThingsToDoUtils.today());
		Uri uri = getIntent().getData();
		if (uri != null) {
			Cursor c = getContentResolver().query(uri, MRepetition.PROJECTION, null, null, null);
			// The rule is built from the first row the query returns.
			c.moveToFirst();
			mRepetition = new MRepetition(c);
			c.close();
		}

		mTaskLists = MTaskList.findAll(this);
		ArrayAdapter<String> adapter = ThingsToDoUtils.createSpinnerAdapter(this);
		mTaskList.setAdapter(adapter);
		// Adapter position i holds the title of mTaskLists entry i, and doSave relies on that to
		// turn the selected position back into a list id. If no list id matches, the spinner keeps
		// its default selection.
		for (int i = 0; i < mTaskLists.size(); i++) {
			adapter.add(mTaskLists.get(i).getTitle());
			if (mTaskLists.get(i).getId() == mRepetition.getTasklistId()) {
				mTaskList.setSelection(i);
			}
		}

		adapter = ThingsToDoUtils.createSpinnerAdapter(this);
		for (String s : MRepetition.RepetitionType.stringValues(this)) {
			adapter.add(s);
		}
		mRepetitionType.setAdapter(adapter);
		// The type is shown by ordinal here and read back with values()[position] in doSave and
		// onItemSelected, so the position and the ordinal are treated as the same index.
		mRepetitionType.setSelection(mRepetition.getType().ordinal());
		mRepetitionType.setOnItemSelectedListener(this);

		adapter = ThingsToDoUtils.createSpinnerAdapter(this);
		for (String s : MRepetition.IntervalType.stringValues(this)) {
			adapter.add(s);
		}
		mIntervalType.setAdapter(adapter);
		mIntervalType.setSelection(mRepetition.getIntervalType().ordinal());

		mTitle.setText(mRepetition.getTitle());
		setBasis(mRepetition.getBasisDueDate());
		mRepetitionSummary.setText(mRepetition.getType().getSummaryResource());
		// Concatenating with an empty string turns the int into text for the EditText.
		mIntervalQuantity.setText("" + mRepetition.getIntervalQuantity());
		mPreparationDays.setText("" + mRepetition.getPreparationDays());
		mAddNumber.setChecked(mRepetition.isAddNumber());
		mNote.setText(mRepetition.getNote());
		mActivated.setChecked(mRepetition.isActivated());
	}

	/**
	 * Both the label and mBasis change together, so the button always shows the date that doSave
	 * will compare.
	 */
	private void setBasis(Time basis) {
		mBasis = basis;
		mBasisDueDate.setText(ThingsToDoUtils.formatLongDate(this, basis));
	}

	@Override
	public void onClick(View v) {
		if (v == mBasisDueDate) {
			// The picker opens on the current mBasis. Choosing a day only updates the screen, and
			// nothing is stored until Finish.
			new MoaiDatePickerDialog(this, mBasis, 0, new MoaiDatePickerDialog.OnDateSelectListener() {
				@Override
				public void onDateSelect(MoaiDatePickerDialog picker, Time selected) {
					setBasis(selected);
				}
			}).show();
		}
		// The activity closes only when doSave succeeds. After a failed check the toast is shown
		// and the screen stays open for correction.
		if (v == mFinish && doSave()) {
			finish();
		}
		if (v == mCancel) {
			finish();
		}
	}

	/**
	 * Returns false and saves nothing on bad input. An empty interval, an empty preparation, or an
	 * interval below 1 ("0" or "-3") is rejected before any field is touched. Preparation only has
	 * to parse, so 0 and negative values pass.
	 */
	private boolean doSave() {
		String interval = mIntervalQuantity.getText().toString();
		String preparation = mPreparationDays.getText().toString();
		try {
			// The length checks come first and short-circuit, so an empty interval never reaches
			// parseInt.
			if (interval.length() == 0 || preparation.length() == 0 || Integer.parseInt(interval) < 1) {
				showToast(getString(R.string.message_invalid_number), false);
				return false;
			}
			// The parse only checks the text. The value is parsed again when it is stored.
			Integer.parseInt(preparation);
		} catch (NumberFormatException e) {	// a number too long for an int
			showToast(getString(R.string.message_invalid_number), false);
			return false;
		}
		MRepetition r = mRepetition;
		r.setTitle(mTitle.getText().toString());
		r.setTasklistId(mTaskLists.get(mTaskList.getSelectedItemPosition()).getId());
		// When the date is unchanged, the next due date already on the rule is kept. When the
		// basis moves, for example from the 1st to the 10th, both the basis and the next due date
		// become the 10th.
		if (Time.compare(mBasis, r.getBasisDueDate()) != 0) {
			// 基準日が変わったら次の期限も基準日から
			r.setBasisDueDate(mBasis);
			// A copy, so the next due date is not the same Time object as the basis.
			r.setNextDueDate(new Time(mBasis));
		}
		r.setType(MRepetition.RepetitionType.values()[mRepetitionType.getSelectedItemPosition()]);
		r.setIntervalQuantity(Integer.parseInt(interval));
		r.setIntervalType(MRepetition.IntervalType.values()[mIntervalType.getSelectedItemPosition()]);
		r.setPreparationDays(Integer.parseInt(preparation));
		r.setAddNumber(mAddNumber.isChecked());
		r.setNote(mNote.getText().toString());
		r.setActivated(mActivated.isChecked());
		r.save(this);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The summary text follows the spinner as the user changes it, before anything is saved.
		mRepetitionSummary.setText(MRepetition.RepetitionType.values()[position].getSummaryResource());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
