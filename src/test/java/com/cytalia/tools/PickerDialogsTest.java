/*
 * Runs the picker dialogs and helpers from this tools package in Robolectric. Each test taps a
 * dialog the way a user would, through its GridView or buttons, and checks what the listener got
 * back. Listener results are written into the shared picked slot, and the main looper is idled
 * wherever the result arrives through a posted callback.
 */
package com.cytalia.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytalia.tools.adapter.LabelValueAdapter;

import com.cytalia.tools.dialog.ColorPickerDialog;
import com.cytalia.tools.dialog.MoaiDatePickerDialog;
import com.cytalia.tools.dialog.MoaiTimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Holds whatever the last listener call produced: an Integer colour, the string "canceled", or
	 * a Time.
	 */
	private final Object[] picked = new Object[1];

	/**
	 * Simulates a tap on grid cell position, with the item id equal to the position. It is used
	 * for the colour, date and time dialogs, and each needs a GridView with the id grid.
	 */
	private static void click(android.app.Dialog d, int position) {
		GridView grid = (GridView) d.findViewById(R.id.grid);
		grid.performItemClick(null, position, position);
	}

	@Test
	public void colourPickerReturnsTheTappedColour() {
		ColorPickerDialog d = new ColorPickerDialog(activity, "Text", new ColorPickerDialog.ColorPickerListener() {
			public void onColorSelected(int color) { picked[0] = color; }
			public void onColorSelectCanceled() { picked[0] = "canceled"; }
		});
		d.show();
		click(d, 0); // the grey row comes first, white at its start
		// The selection callback is posted, so the looper has to run before picked is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.WHITE, picked[0]);
		// Shows the same dialog again so that the cancel path can be checked as well.
		d.show();
		d.cancel(); // Back
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("canceled", picked[0]);
	}

	@Test
	public void datePickerReturnsTheTappedDayAfterPaging() {
		Time selected = new Time();
		selected.set(15, 5, 2026); // 15 June 2026
		MoaiDatePickerDialog d = new MoaiDatePickerDialog(activity, selected, Time.SUNDAY, new MoaiDatePickerDialog.OnDateSelectListener() {
			public void onDateSelect(MoaiDatePickerDialog picker, Time t) { picked[0] = t; }
		});
		d.show();
		// Moves the month page forward from June to July before the tap.
		d.findViewById(R.id.next).performClick();
		// July 2026 begins on a Wednesday: row 0 holds weekday names, row 1 starts Sunday 28 June
		click(d, 7 + 3);
		Time t = (Time) picked[0];
		assertEquals("2026-07-01", t.format("%Y-%m-%d"));
	}

	@Test
	public void datePickerStepsWholeMonthsFromTheLastDays() {
		Time selected = new Time();
		selected.set(31, 0, 2026); // 31 January 2026
		// No listener is given, because only the month paging is checked.
		MoaiDatePickerDialog d = new MoaiDatePickerDialog(activity, selected, Time.SUNDAY, null);
		d.show();
		Button years = (Button) d.findViewById(R.id.years);
		years.performClick();
		// The years button opens an AlertDialog listing months. Items 0, 1 and 12 show that the
		// list starts twelve months before the selected month.
		ListAdapter months = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals("January, 2025 February, 2025 January, 2026", months.getItem(0) + " " + months.getItem(1) + " " + months.getItem(12));
		// Stepping forward from the 31st lands in February even though February has no 31st, so
		// paging moves by whole months.
		d.findViewById(R.id.next).performClick();
		assertEquals("February\n2026", years.getText().toString());
		selected.set(31, 2, 2026); // 31 March 2026
		d = new MoaiDatePickerDialog(activity, selected, Time.SUNDAY, null);
		d.show();
		// The same rule applies backwards: from March 31 the previous page is February.
		d.findViewById(R.id.previous).performClick();
		assertEquals("February\n2026", ((Button) d.findViewById(R.id.years)).getText().toString());
	}

	@Test
	public void timePickerReturnsHourAndMinuteFromTheGrid() {
		Time selected = new Time();
		// Time.set(second, minute, hour, monthDay, month, year) gives 09:00.
		selected.set(0, 0, 9, 1, 0, 2026);
		MoaiTimePickerDialog d = new MoaiTimePickerDialog(activity, selected, new MoaiTimePickerDialog.OnTimeSelectListener() {
			public void onTimeSelect(MoaiTimePickerDialog dlg, Time time) { picked[0] = time; }
		}, true);
		d.show();
		// With the hour field focused, the first grid tap sets the hour.
		d.findViewById(R.id.hour).requestFocus();
		click(d, 14);
		// The first tap gives hour 14. The assertion below expects this second tap, at cell 6, to
		// set the minute to 30.
		click(d, 6);
		d.findViewById(R.id.finish).performClick();
		Time t = (Time) picked[0];
		assertEquals("14:30", t.format("%H:%M"));
	}

	@Test
	public void labelValueListShowsLabelsAndFindsValues() {
		LabelValueAdapter<Integer> adapter = LabelValueAdapter.createListAdapter(activity);
		adapter.add("Red", Color.RED);
		adapter.add("Blue", Color.BLUE);
		// getView for position 1 shows the label that was added second.
		TextView row = (TextView) adapter.getView(1, null, new FrameLayout(activity));
		assertEquals("Blue", row.getText().toString());
		// indexOf searches by value and returns -1 when the value is absent, as the next line
		// shows.
		assertEquals(Integer.valueOf(Color.BLUE), adapter.getItem(adapter.indexOf(Color.BLUE)));
		assertEquals(-1, adapter.indexOf(Color.GREEN));
	}

	@Test
	public void pluralStrings() {
		assertEquals("1 day", MoaiUtils.getDaysString(activity, 1));
		assertEquals("3 weeks", MoaiUtils.getWeeksString(activity, 3));
		assertEquals("2 years", MoaiUtils.getYearsString(activity, 2));
	}
}
