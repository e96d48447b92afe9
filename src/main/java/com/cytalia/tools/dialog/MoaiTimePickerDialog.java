/*
 * A dialog for choosing an hour and minute, either by typing into two text fields or by tapping a
 * grid below them. The copied Time in mSelected is shared state: grid taps, the AM/PM button and
 * the input filters all write to it, and update() rewrites both fields from it. When a field gains
 * focus, the grid switches between a 24-hour adapter and a 12-entry five-minute adapter. Finish
 * hands mSelected to the listener and then dismisses; Cancel only dismisses.
 */
package com.cytalia.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Calendar;

import com.cytalia.tools.R;

public class MoaiTimePickerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, View.OnClickListener, TextWatcher {

	/**
	 * When false, hours are shown as 1 to 12 and the AM/PM button marks the half, but
	 * mSelected.hour itself still holds 0 to 23.
	 */
	private boolean mHour24 = false;

	private EditText mHour;
	private EditText mMinute;

	private GridView mGrid;

	private Button mAmpm;
	private Button mCancel;
	private Button mFinish;

	private Time mOriginalTime;
	/**
	 * This is a copy of the caller's Time, so edits change only this object, and it is the
	 * instance handed to the listener on finish.
	 */
	private Time mSelected;

	private OnTimeSelectListener mListener;

	public static interface OnTimeSelectListener {
		public void onTimeSelect(MoaiTimePickerDialog dlg, Time time);
	}

	public MoaiTimePickerDialog(Context context, Time selected, OnTimeSelectListener listener, boolean hour24) {
		super(context);
		mHour24 = hour24;
		mListener = listener;
		mSelected = new Time(selected);
		mOriginalTime = new Time(mSelected);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker);

		mGrid = (GridView) findViewById(R.id.grid);

		mHour = (EditText) findViewById(R.id.hour);
		mMinute = (EditText) findViewById(R.id.minute);

		mAmpm = (Button) findViewById(R.id.ampm);

		mFinish = (Button) findViewById(R.id.finish);
		mCancel = (Button) findViewById(R.id.cancel);

		mHour.setOnFocusChangeListener(this);
		mMinute.setOnFocusChangeListener(this);

		mHour.addTextChangedListener(this);
		mMinute.addTextChangedListener(this);

		mHour.setFilters(new InputFilter[] { new HourFilter() });
		mMinute.setFilters(new InputFilter[] { new MinuteFilter() });

		mGrid.setAdapter(new HourAdapter());
		mGrid.setOnItemClickListener(this);

		mAmpm.setOnClickListener(this);
		mFinish.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		// The fields are filled before selectAll so that the selection covers the formatted text.
		update();

		mHour.selectAll();
		mMinute.selectAll();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The grid holds whichever adapter the last focused field installed. Moving focus
		// afterwards makes onFocusChange swap the grid, so tapping an hour leads on to choosing
		// minutes.
		ListAdapter adapter = mGrid.getAdapter();
		if (adapter instanceof HourAdapter) {
			HourAdapter ha = (HourAdapter) adapter;
			Integer hour = ha.getItem(position);
			mSelected.hour = hour;
			update();
			mMinute.requestFocus();
		}
		if (adapter instanceof MinuteAdapter) {
			MinuteAdapter ma = (MinuteAdapter) adapter;
			Integer minute = ma.getItem(position);
			mSelected.minute = minute;
			update();
			mHour.requestFocus();
		}

	}

	private void update() {
		mHour.setText(String.format("%02d", displayHour(mSelected.hour)));
		mMinute.setText(String.format("%02d", mSelected.minute));

		updateAmpm();
	}

	/**
	 * In 12-hour mode, 0 becomes 12, 12 stays 12, and 13 becomes 1. In 24-hour mode the value is
	 * returned unchanged.
	 */
	private int displayHour(int hour) {
		if (!mHour24) {
			if (hour >= 12) {
				hour -= 12;
			}
			if (hour == 0) {
				hour = 12;
			}
		}
		return hour;
	}

	private void updateAmpm() {
		// The label follows the stored 24-hour value, not the displayed hour: 0 to 11 is AM and 12
		// to 23 is PM.
		if (mSelected.hour < 12) {
			mAmpm.setText(DateUtils.getAMPMString(Calendar.AM));
		}
		else {
			mAmpm.setText(DateUtils.getAMPMString(Calendar.PM));
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus is ignored, so only the field that gains focus decides which adapter the
		// grid shows.
		if (!hasFocus) {
			return;
		}
		if (v == mHour) {
			mGrid.setAdapter(new HourAdapter());
		}
		if (v == mMinute) {
			mGrid.setAdapter(new MinuteAdapter());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCancel) {
			dismiss();
		}
		if (v == mFinish) {
			if (mListener != null) {
				mListener.onTimeSelect(this, mSelected);
			}
			dismiss();
		}
		if (v == mAmpm) {
			// Adding or subtracting 12 keeps the displayed hour and flips only the half, so 9
			// becomes 21 and 21 becomes 9.
			int old = mSelected.hour;
			if (mSelected.hour < 12) {
				mSelected.hour += 12;
			}
			else {
				mSelected.hour -= 12;
			}
			Log.d("MoaiTools", "AM/PM change " + old + " -> " + mSelected.hour);
			update();
		}

	}

	private class HourFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
			String destStr = dest.toString();
			// The text is rebuilt as it would read after the edit. For example, with dest "1" and
			// "5" typed at the end, newValue is "15", which 12-hour mode then rejects.
			String newValue = destStr.substring(0, dstart) + source + destStr.substring(dend);
			if (newValue.length() > 0)
				try {
					int ivalue = Integer.parseInt(newValue);
					if (mHour24) {
						if (ivalue >= 24) {
							source = "";
							return source;
						}
					}
					else {
						// Returning an empty source drops the keystroke and leaves the field as it
						// was.
						if (ivalue < 1 || ivalue > 12) {
							source = "";
							return source;
						}
					}

					if (mHour24) {
						mSelected.hour = ivalue;
					}
					else {
						// keep the current AM/PM half when converting the 12-hour input
						if (mSelected.hour < 12) {
							// In the AM half, typing 12 stores 0 and typing 7 stores 7. In the PM
							// half, 12 stays 12 and 7 becomes 19.
							mSelected.hour = ivalue == 12 ? 0 : ivalue;
						}
						else {
							mSelected.hour = ivalue == 12 ? 12 : ivalue + 12;
						}
					}

				}
				catch (NumberFormatException e) {
					// Non-numeric input is dropped by replacing it with empty text.
					source = "";
				}
			return source;
		}

	}

	private class MinuteFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
			String destStr = dest.toString();
			// The candidate text is built the same way as in HourFilter, so the whole resulting
			// value is range-checked, not just the typed characters.
			String newValue = destStr.substring(0, dstart) + source + destStr.substring(dend);
			int ivalue;
			try {
				ivalue = Integer.parseInt(newValue);
			}
			catch (NumberFormatException e) {
				source = "";
				return source;
			}
			if (newValue.length() > 0) {
				if (ivalue >= 60) {
					source = "";
					return source;
				}
			}
			// An accepted value is stored at once, so mSelected follows the field while the user
			// types.
			mSelected.minute = ivalue;
			return source;
		}

	}

	private class HourAdapter extends BaseAdapter {

		/**
		 * The positions 0 to 23 hold the hour values themselves, and getItemId returns the same
		 * hour.
		 */
		private int[] mHours = new int[24];

		public HourAdapter() {
			for (int i = 0; i < 24; i++) {
				mHours[i] = i;
			}
		}

		@Override
		public int getCount() {
			return mHours.length;
		}

		@Override
		public Integer getItem(int position) {
			return mHours[position];
		}

		@Override
		public long getItemId(int position) {
			return mHours[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.date_picker_cell, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);

			int h = mHours[position];
			text.setText("" + displayHour(h));

			// Hours 6 through 17 are drawn in black and the remaining hours in blue, which tells
			// the day and night halves apart.
			if (h >= 6 && h < 18) {
				text.setTextColor(Color.BLACK);
			}
			else {
				text.setTextColor(Color.BLUE);
			}

			return convertView;
		}

	}

	private class MinuteAdapter extends BaseAdapter {

		/**
		 * The grid lists minutes 0, 5, 10, and so on up to 55; other minutes can only be typed.
		 */
		private int[] mMinutes = new int[12];

		public MinuteAdapter() {
			for (int i = 0; i < 12; i++) {
				mMinutes[i] = i * 5;
			}
		}

		@Override
		public int getCount() {
			return mMinutes.length;
		}

		@Override
		public Integer getItem(int position) {
			return mMinutes[position];
		}

		@Override
		public long getItemId(int position) {
			return mMinutes[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.date_picker_cell, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(String.format("%02d", mMinutes[position]));

			return convertView;
		}
	}

	/**
	 * The TextWatcher callbacks are empty because parsing and storing happen in the input filters.
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
