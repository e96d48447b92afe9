/*
 * Screen to add or edit a task list's title, icon, text colour and background colour. A tasklistId
 * extra greater than 0 loads that list; otherwise a new MTaskList is used. The icon and colour
 * dialogs change mTaskList in memory and refresh the buttons through updateViews. Only Finish
 * reads the title field and saves.
 */
package jp.ne.tordavel.things.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cytalia.tools.dialog.ColorPickerDialog;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTaskList;

/**
 * タスクリストの追加・編集画面 (extra "tasklistId" があれば編集)
 */
public class EditTasklistActivity extends ThingsBaseActivity implements View.OnClickListener,
		IconSelectDialog.IconSelectListener {
	private MTaskList mTaskList;
	private EditText mTitle;
	private ImageButton mIconButton;
	private Button mFgButton;
	private Button mBgButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_tasklist);
		mTitle = (EditText) findViewById(R.id.title);
		mIconButton = (ImageButton) findViewById(R.id.icon);
		mFgButton = (Button) findViewById(R.id.fg_color);
		mBgButton = (Button) findViewById(R.id.bg_color);
		mIconButton.setOnClickListener(this);
		mFgButton.setOnClickListener(this);
		mBgButton.setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		long id = getIntent().getLongExtra("tasklistId", 0);
		mTaskList = id > 0 ? MTaskList.findById(this, id) : new MTaskList();
		mTitle.setText(mTaskList.getTitle());
		updateViews();
	}

	private void updateViews() {
		mIconButton.setImageResource(mTaskList.getIcon().getDrawableId());
		mFgButton.setBackgroundColor(mTaskList.getFgColor());
		mBgButton.setBackgroundColor(mTaskList.getBgColor());
	}

	@Override
	public void onIconSelected(MTaskList.Icon icon) {
		// A null icon leaves the current icon unchanged.
		if (icon != null) {
			mTaskList.setIcon(icon);
			updateViews();
		}
	}

	/**
	 * fg picks the target of the chosen colour: true sets the text colour and false the
	 * background. Cancelling the picker changes nothing.
	 */
	private void pickColor(int titleId, final boolean fg) {
		new ColorPickerDialog(this, getString(titleId), new ColorPickerDialog.ColorPickerListener() {
			public void onColorSelected(int color) {
				if (fg) {
					mTaskList.setFgColor(color);
				} else {
					mTaskList.setBgColor(color);
				}
				updateViews();
			}

			public void onColorSelectCanceled() {
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		if (v == mIconButton) {
			new IconSelectDialog(this, this).show();
		} else if (v == mFgButton) {
			pickColor(R.string.label_text_color, true);
		} else if (v == mBgButton) {
			pickColor(R.string.label_bg_color, false);
		} else if (v.getId() == R.id.finish) {
			// The title is read only here, so typed text never reaches mTaskList unless Finish is
			// pressed.
			mTaskList.setTitle(mTitle.getText().toString());
			mTaskList.save(this);
			finish();
		} else {
			// The only other registered view is the cancel button, so this closes the screen
			// without saving.
			finish();
		}
	}
}
