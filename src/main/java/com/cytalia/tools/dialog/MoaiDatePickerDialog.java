/*
 * A month calendar dialog. It fills a 7 by 7 grid of Time values: one weekday header row, then six
 * weeks starting on a chosen weekday. It reports a tapped day through OnDateSelectListener.
 * mSelected decides which month is shown and is changed by the previous and next buttons or the
 * month list. mOriginalSelected marks the initial day, and mToday marks today. Every change to
 * mSelected must be followed by update, which rebuilds mDates and refreshes both the grid and the
 * month button label.
 */
package com.cytalia.tools.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.cytalia.tools.MoaiUtils;
import com.cytalia.tools.R;

@SuppressWarnings("deprecation")
public class MoaiDatePickerDialog extends Dialog implements AdapterView.OnItemClickListener,View.OnClickListener {
  private Time mToday = new Time();
  /**
   * Set to null when no date was given, so no cell is highlighted.
   */
  private Time mOriginalSelected = new Time();
  private Time mSelected = new Time();
  private Time[] mDates;
  private OnDateSelectListener mOnDateSelectListener;
  /**
   * Weekday number as used by Time.weekDay, where 0 is Sunday. The grid rows start on this day.
   */
  private int mBeginningOfWeek;

  private BaseAdapter mCalendarAdapter = new BaseAdapter() {
    @Override public int getCount() { return  mDates==null ? 0 : mDates.length; }
    @Override public Time getItem(int position) { return mDates[position]; }
    // The day's epoch millis, so each cell id is unique within the grid.
    @Override public long getItemId(int position) { return getItem(position).toMillis(true); }
    @Override public View getView(int position,View convertView,ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.date_picker_cell,null);
      }
      FrameLayout frame = (FrameLayout)convertView.findViewById(R.id.frame);
      TextView text = (TextView)convertView.findViewById(R.id.text);
      Time day = getItem(position);
      // first row holds the weekday names
      if (position<7) {
        text.setTextColor(Color.BLACK);
        // The header cells hold the dates of the week before the first row. Formatting them with
        // %a gives the weekday names in the right order.
        text.setText(day.format("%a"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
      } else {
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        text.setText("" + day.monthDay);
        // Days from the neighbouring months that fill the first and last weeks are greyed.
        if (mSelected.month != day.month) {
          text.setTextColor(Color.GRAY);
        } else {
          text.setTextColor(Color.BLACK);
        }
        if (mOriginalSelected != null && day.compare(day, mOriginalSelected) == 0) {
          frame.setBackgroundColor(Color.rgb(170, 170, 240));
        } else {
          frame.setBackgroundColor(Color.TRANSPARENT);
        }
        // Checked last, so today's red overrides the grey or black set above.
        if (MoaiUtils.isSameDay(day, mToday)) {
          text.setTextColor(Color.RED);
        }
      }
      return convertView;
    }
    // Disables the header row so taps only land on real days.
    @Override public boolean isEnabled(int position) {
      return position >= 7;
    }
  };

  public MoaiDatePickerDialog(Context context,
      Time selected,
      int beginningOfWeek,
      OnDateSelectListener listener) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mBeginningOfWeek = beginningOfWeek;
    if (selected == null) {
      selected = new Time();
      selected.setToNow();
      mOriginalSelected = null;
    } else {
      mOriginalSelected = new Time(selected);
    }
    // Copies the date, so moving months in the dialog never changes the caller's Time.
    mSelected = new Time( selected );
    mOnDateSelectListener = listener;
    mToday.setToNow();
    setContentView(R.layout.date_picker_dialog);
    mGrid = (GridView)findViewById(R.id.grid);
    mYearsButton = (Button)findViewById(R.id.years);
    mPreviousButton = (Button)findViewById(R.id.previous);
    mNextButton = (Button)findViewById(R.id.next);
    mCancelButton = (Button)findViewById(R.id.cancel);
    mGrid.setAdapter(mCalendarAdapter);
    mGrid.setOnItemClickListener(this);
    mPreviousButton.setOnClickListener(this);
    mNextButton.setOnClickListener(this);
    mCancelButton.setOnClickListener(this);
    mYearsButton.setOnClickListener(this);
    update();
  }

  private void update() {
    Time s = new Time(mSelected);
    int offset;
    s.monthDay = 1;
    // normalize fills in weekDay for the 1st of the month, which the offset below needs.
    s.normalize(true);
    offset = mBeginningOfWeek - s.weekDay;
    // Moves back to the start of the week that holds the 1st. For example, with weeks starting
    // Monday (1) and the 1st on a Wednesday (3), the offset is -2. With the 1st on a Sunday (0),
    // 1-0=1 becomes -6.
    if (offset > 0) offset-=7;
    // one extra week in front for the weekday header row
    s.monthDay+=offset-7;
    s.normalize(true);
    // 49 cells: 7 header cells plus 42 days, enough for any month across six weeks.
    mDates = new Time[7*7];
    for (int i=0;i<7*7;i++) {
      mDates[i] = new Time(s);
      s.monthDay++;
      s.normalize(true);
    }
    mCalendarAdapter.notifyDataSetChanged();
    // %B gives the month name, shown above the year on two lines.
    mYearsButton.setText( "" + mSelected.format("%B") + "\n" + mSelected.year);
  }

  private GridView mGrid;
  private Button mPreviousButton;
  private Button mNextButton;
  private Button mCancelButton;
  private Button mYearsButton;

  public static interface OnDateSelectListener {
    public void onDateSelect(MoaiDatePickerDialog picker, Time selected);
  }	

  /**
   * Called when a day in the grid has been clicked.
   */
  @Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {
    // Keeps the hour and minute of mSelected, so picking a day does not reset the time of day.
    Time selected = new Time( (Time) mCalendarAdapter.getItem(position));
    selected.hour = mSelected.hour;
    selected.minute = mSelected.minute;
    selected.normalize(false);
    if (mOnDateSelectListener!=null) mOnDateSelectListener.onDateSelect(this, selected);
    dismiss();
  }

  @Override public void onClick(View view) {
    if (view == mYearsButton) doYearsButton();
    if (view == mPreviousButton) {
      mSelected.monthDay = 1; // a day past the month's end would carry into the next one
      mSelected.month--;
      mSelected.normalize(true);
      update();
    }
    if (view == mNextButton) {
      mSelected.monthDay = 1;
      mSelected.month++;
      mSelected.normalize(true);
      update();
    }
    if (view == mCancelButton) dismiss();	
  }

  private void doYearsButton() {
    // Entry 0 is 12 months before the shown month and entry 23 is 11 months after. Each entry is
    // the 1st of its month.
    final Time[] months = new Time[24]; // 12 months before to 11 months after the selected one
    // the selected month is entry 12
    Time t = new Time(mSelected);
    t.monthDay = 1;
    t.month-=12;
    t.normalize(true);
    for (int i=0;i<months.length;i++) {
      months[i] = new Time(t);
      t.month++;
      t.normalize(true);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle("Select month");

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_list_item_single_choice);
    for (Time time : months)
      adapter.add(time.format("%B, %Y"));
    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() { @Override public void onClick (DialogInterface dialog, int which) {
      // The chosen entry becomes mSelected, so the grid jumps to that month.
      mSelected = months[which];
      update();
      dialog.dismiss();
    } };

    // Set listeners
    builder.setNegativeButton(R.string.label_cancel, null);
    // Pre-checks entry 12, the month shown now.
    builder.setSingleChoiceItems(adapter,12,l);
    builder.show();
  }
}
