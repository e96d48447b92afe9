package jp.ne.tordavel.things.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.ne.tordavel.things.com.ThingsToDoUtils;

public class BaseModel {
	
	/**
	 * Server timestamps are parsed and written in UTC, so the trailing 'Z' is matched literally
	 * and the value is read as UTC.
	 */
	public static final SimpleDateFormat SERVER_DATETIME_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		SERVER_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** the server keeps only the date of a due, sent as the local date ({@link #convertToServerTime(Time)}) */
	public static final SimpleDateFormat SERVER_DUE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/** sync_is_scheduled */
	private int syncIsScheduled;
	/** sync_action. e.g. "insert" or "delete" */
	private String syncAction;
	
	public int getSyncIsScheduled() {
		return syncIsScheduled;
	}

	public void setSyncIsScheduled(int syncIsScheduled) {
		this.syncIsScheduled = syncIsScheduled;
	}

	public String getSyncAction() {
		return syncAction;
	}

	public void setSyncAction(String syncAction) {
		this.syncAction = syncAction;
	}

	/**
	 * @param datetime
	 * @return time in milli seconds
	 * @throws ParseException
	 */
	public static long parseDatetime(String datetime) throws ParseException {
		// The whole string must match the pattern including the milliseconds; otherwise
		// ParseException is thrown.
		Date date = SERVER_DATETIME_FORMAT.parse(datetime);
		return date.getTime();
	}
	
	/**
	 * @return a due read as the local date it was sent as, null if blank or not parsed
	 */
	public static Long parseDueOrNull(String due) {
		try {
			// No time zone is set on SERVER_DUE_FORMAT, so the wall-clock fields are read in the
			// device's default zone.
			return ThingsToDoUtils.isBlank(due) ? null : SERVER_DUE_FORMAT.parse(due).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * return item uri
	 * @return
	 */
	public Uri getUri() {
		// Subclasses must override this; syncCompleted and delete build their content URI from it.
		throw new RuntimeException("virtual abstract method called");
	}
	
	public static Long parseDatetimeOrNull(String datetime) {
		Long ret = null;
		if (!ThingsToDoUtils.isBlank(datetime)) {
			try {
				ret = parseDatetime(datetime);
			} catch (ParseException e) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * parse({@link #parseDatetime(String)}) datetime String, and 
	 * put result to time. then return time.
	 */
	public static Time parseDatetimeToTime(String datetime) throws ParseException {
		long mtime = parseDatetime(datetime);
		Time time = new Time();
		time.set(mtime);
		
		return time;
	}

	public Time longToTime(long lt) {
		Time ret;
		// A stored 0 means no value and becomes null.
		if (lt==0) {
			ret = null;
		} else {
			ret = new Time();
			ret.set(lt);
		}
		return ret;
	}
	
	/**
	 * convert julian day to Time
	 */
	public Time jdayToTime(int jday) {
		Time ret;
		// Julian day 0 is the stored marker for no date and becomes null.
		if (jday==0) {
			ret = null;
		} else {
			ret = new Time();
			ret.setJulianDay(jday);
		}
		return ret;
	}

	/**
	 * synchronize completed. Update sync_is_scheduled to 0 as saved.
	 * 
	 * @param context
	 */
	public void syncCompleted(Context context) {
		ContentResolver cr = context.getContentResolver();

		// A pending delete is removed locally only once the sync has finished.
		if ("delete".equals(syncAction)) {
			cr.delete(getUri(), null, null);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("sync_is_scheduled", 0);
			cv.put("sync_action", "");
			cr.update(getUri(), cv, null, null);
			// The in-memory flags are kept equal to the row just written.
			syncIsScheduled = 0;
			syncAction = "";
		}
	}
	
	/**
	 * delete this data
	 * 
	 * @param context
	 */
	public void delete(Context context) {
		ContentResolver cr = context.getContentResolver();
		
		if ("insert".equals(syncAction)) {
			// データがサーバに未送信の場合だけ、即時削除
			cr.delete(getUri(), null, null);
		} else {
			// サーバに既送信のデータの場合は、データは残す。
			ContentValues v = new ContentValues();
			v.put("sync_action", "delete");
			v.put("sync_is_scheduled", "1");
			cr.update(getUri(), v, null, null);
			
			// This keeps the object consistent with the row so a later save or syncCompleted sees
			// the pending delete.
			syncAction = "delete";
			syncIsScheduled = 1;
		}
	}
	
	/**
	 * convert date and time for server
	 * 
	 * @param time
	 * @return null if time is null or zero, else '+0' time string
	 */
	public String convertToServerTime(Time time) {
		String ret;
		// A time at the epoch is treated the same as no time.
		if (time == null || time.toMillis(false)==0) {
			ret = null;
		} else {
			// The change is made on a copy, so the caller's Time is left untouched.
			Time work = new Time(time);
			work.gmtoff = 0L;
			work.normalize(false);
			// The local field values are written with a literal Z, so local 09:30 becomes
			// "...T09:30:00.000Z", which parseDueOrNull reads back in the default zone.
			ret = work.format("%Y-%m-%dT%H:%M:%S.000Z");
		}

		return ret;
	}

}
