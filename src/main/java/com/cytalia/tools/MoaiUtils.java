/*
 * Helpers that compare two Time values by calendar date and format a count as a localized plural
 * string for units from seconds to years.
 */
package com.cytalia.tools;

import android.content.Context;
import android.text.format.Time;

public class MoaiUtils {
	/**
	 * Compares only year, month and day of month, ignoring hour, minute and time zone, so 23:59
	 * and 00:01 on the same date give true.
	 */
	public static boolean isSameDay(Time t1,Time t2) {
		return t1.year==t2.year &&
		   t1.month==t2.month &&
		   t1.monthDay==t2.monthDay;
	}

	/**
	 * getQuantityString picks the plural form from n and also passes n as the format argument. For
	 * n=1 the singular form is used with 1 filled in.
	 */
	public static String getSecondsString(Context context, int n) {
		return context.getResources()
	    .getQuantityString(R.plurals.seconds, n, n);
	}

	public static String getMinutesString(Context context, int n) {
		return context.getResources()
	    .getQuantityString(R.plurals.minutes, n, n);
	}

	public static String getHoursString(Context context, int n) {
		return context.getResources()
	    .getQuantityString(R.plurals.hours, n, n);
	}

	public static String getDaysString(Context context, int n) {
		return context.getResources()
		    .getQuantityString(R.plurals.days, n, n);
	}

	public static String getWeeksString(Context context, int n) {
		return context.getResources()
		    .getQuantityString(R.plurals.weeks, n, n);
	}

	public static String getMonthsString(Context context, int n) {
		return context.getResources()
		    .getQuantityString(R.plurals.months, n, n);
	}

	public static String getYearsString(Context context, int n) {
		return context.getResources()
			    .getQuantityString(R.plurals.years, n, n);
	}
}
