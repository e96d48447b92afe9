/*
 * Stores a repeating-task rule: which task list it feeds, how its due dates advance and when the
 * next task should be created. read copies a PROJECTION row into the fields, and save writes them
 * back through the content resolver, storing dates as Julian day numbers, then re-reads the row so
 * the object mirrors what was stored. proceed moves a rule forward after a task: it increments
 * count, shifts nextDueDate by the interval according to the repetition type, and saves.
 * getNextCreateDate and getCurrentDueDate derive dates from the stored rule and from its open
 * tasks.
 */
package jp.ne.tordavel.things.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;

/**
 * repetition table.
 * 
 * @see MRepetitionLog
 */
public class MRepetition extends BaseModel {
	
	/**
	 * Column order here must match the COL_ constants below, since read fetches each value by
	 * index.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id",				// 0
		"title",			// 1
		"tasklist_id",		// 2
		"add_number",		// 3
		"basis_due_date",	// 4
		"count",			// 5
		"repetition_type",	// 6
		"preparation_days",	// 7
		"interval_type",	// 8
		"interval_quantity",// 9
		"note",				// 10
		"activated",		// 11
		"next_due_date",	// 12
	};
	public static final int COL_ID = 0;
	public static final int COL_TITLE = 1;
	public static final int COL_TASKLIST_ID = 2;
	public static final int COL_ADD_NUMBER = 3;
	public static final int COL_BASIS_DUE_DATE = 4;
	public static final int COL_COUNT = 5;
	public static final int COL_REPETITION_TYPE = 6;
	public static final int COL_PREPARATION_DAYS = 7;
	public static final int COL_INTERVAL_TYPE = 8;
	public static final int COL_INTERVAL_QUANTITY = 9;
	public static final int COL_NOTE = 10;
	public static final int COL_ACTIVATED = 11;
	public static final int COL_NEXT_DUE_DATE = 12;
	

	/**
	 * repetition type enum.
	 * <ul>
	 * <li>{@link #KEEP_NUMBER_OF_TIMES}</li>
	 * <li>{@link #KEEP_CYCLE}</li>
	 * <li>{@link #KEEP_INTERVAL}</li>
	 * </ul>
	 */
	public enum RepetitionType {
		/** repetition type - Keep Number of Times */
		KEEP_NUMBER_OF_TIMES(R.string.label_keep_frequency, R.string.message_keep_frequency),
		/** repetition type - Keep Cycle */
		KEEP_CYCLE(R.string.label_keep_cycle, R.string.message_keep_cycle),
		/** repetition type - Keep Interval */
		KEEP_INTERVAL(R.string.label_keep_interval, R.string.message_keep_interval);
		
		private int labelResource;
		private int summaryResource;

		private RepetitionType(int labelResource, int summaryResource) {
			this.labelResource = labelResource;
			this.summaryResource = summaryResource;
		}
		
		/**
		 * return label of value.
		 */
		public static String[] stringValues(Context context) {
			// The array is filled by ordinal, so index i holds the label of values()[i] and a
			// chosen position maps back to its constant.
			String[] ret = new String[values().length];
			for (RepetitionType type : values()) {
				ret[type.ordinal()] = context.getString(type.labelResource);
			}
			
			return ret;
		}

		/**
		 * return detail string.
		 */
		public int getSummaryResource() {
			return summaryResource;
		}
		
		/**
		 * return label resource.
		 */
		public int getLabelResource() {
			return labelResource;
		}
	}

	/**
	 * interval type enum.
	 * <ul>
	 * <li>{@link #DAYS}</li>
	 * <li>{@link #WEEKS}</li>
	 * <li>{@link #MONTHS}</li>
	 * <li>{@link #YEARS}</li>
	 * </ul>
	 */
	public enum IntervalType {
		DAYS(R.string.label_span_days),
		WEEKS(R.string.label_span_weeks),
		MONTHS(R.string.label_span_months),
		YEARS(R.string.label_span_years);
		
		private int labelResource;
		private IntervalType(int labelResource) {
			this.labelResource = labelResource;
		}
		
		public int getLabelResource() {
			return labelResource;
		}

		/**
		 * return label of value.
		 */
		public static String[] stringValues(Context context) {
			// Same ordinal indexing as RepetitionType.stringValues: index i holds the label of
			// values()[i].
			String[] ret = new String[values().length];
			for (IntervalType s : values()) {
				ret[s.ordinal()] = context.getString(s.labelResource);
			}
			
			return ret;
		}
	}
	
	private long id;
	private String title;
	private long tasklistId;
	/**
	 * Stored as 1 or 0 in add_number.
	 */
	private boolean addNumber;
	/** basis date for repetition calculation */
	private Time basisDueDate;
	/** repetition count */
	private int count;
	/**
	 * These defaults (KEEP_INTERVAL, DAYS, one unit, activated) apply to a rule built with the
	 * no-argument constructor; read overwrites them all.
	 */
	private RepetitionType type = RepetitionType.KEEP_INTERVAL;
	private int preparationDays;
	private IntervalType intervalType = IntervalType.DAYS;
	private int intervalQuantity = 1;
	private String note;
	private boolean activated = true;
	/** next due date for standard due date calculation */
	private Time nextDueDate;
	
	
	public MRepetition() {
	}
	
	/**
	 * Expects the cursor to be positioned on a row that has the PROJECTION columns.
	 */
	public MRepetition(Cursor c) {
		read(c);
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public long getTasklistId() {
		return tasklistId;
	}
	
	public void setTasklistId(long tasklistId) {
		this.tasklistId = tasklistId;
	}

	public boolean isAddNumber() {
		return addNumber;
	}

	public void setAddNumber(boolean addNumber) {
		this.addNumber = addNumber;
	}

	/**
	 * return basis date for repetition calculation
	 */
	public Time getBasisDueDate() {
		return basisDueDate;
	}

	/** set basis date for repetition calculation */
	public void setBasisDueDate(Time basisDueDate) {
		this.basisDueDate = basisDueDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public RepetitionType getType() {
		return type;
	}

	public void setType(RepetitionType type) {
		this.type = type;
	}

	public int getPreparationDays() {
		return preparationDays;
	}

	public void setPreparationDays(int preparationDays) {
		this.preparationDays = preparationDays;
	}

	public IntervalType getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(IntervalType intervalType) {
		this.intervalType = intervalType;
	}

	public int getIntervalQuantity() {
		return intervalQuantity;
	}

	public void setIntervalQuantity(int intervalQuantity) {
		this.intervalQuantity = intervalQuantity;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	private void read(Cursor c) {
		id = c.getLong(COL_ID);
		title = c.getString(COL_TITLE);
		tasklistId = c.getLong(COL_TASKLIST_ID);
		addNumber = c.getInt(COL_ADD_NUMBER)!=0;
		// Dates are stored as Julian day numbers, and jdayToTime turns 0 into null, so an unset
		// basis or next due reads back as null.
		basisDueDate = jdayToTime(c.getInt(COL_BASIS_DUE_DATE));
		count = c.getInt(COL_COUNT);
		// Types are stored with name(), so the stored text must match a constant exactly or
		// valueOf throws IllegalArgumentException.
		type = RepetitionType.valueOf(c.getString(COL_REPETITION_TYPE));
		preparationDays = c.getInt(COL_PREPARATION_DAYS);
		intervalType = IntervalType.valueOf(c.getString(COL_INTERVAL_TYPE));
		intervalQuantity = c.getInt(COL_INTERVAL_QUANTITY);
		note = c.getString(COL_NOTE);
		activated = c.getInt(COL_ACTIVATED)!=0;
		nextDueDate = jdayToTime(c.getInt(COL_NEXT_DUE_DATE));
	}

	/**
	 * save
	 * @param context
	 */
	public void save(Context context) {
		// A rule without a next due starts from a copy of the basis date; basisDueDate must be
		// set, since it is converted below.
		if (nextDueDate==null) {
			nextDueDate = new Time(basisDueDate);
		}
				
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("tasklist_id", tasklistId);
		v.put("add_number", addNumber ? 1 : 0);
		// Converts the Time to a Julian day using its own offset, so only the calendar date is
		// kept and the time of day is dropped.
		v.put("basis_due_date",
				Time.getJulianDay(basisDueDate.toMillis(false), basisDueDate.gmtoff));
		v.put("count", count);
		v.put("repetition_type", type.name());
		v.put("preparation_days", preparationDays);
		v.put("interval_type", intervalType.name());
		v.put("interval_quantity", intervalQuantity);
		v.put("note", note);
		v.put("activated", activated ? 1 : 0);
		v.put("next_due_date", Time.getJulianDay(nextDueDate.toMillis(false), nextDueDate.gmtoff));
		
		ContentResolver cr = context.getContentResolver();
		
		Uri uri;
		// A positive id means the row already exists and is updated in place; otherwise the insert
		// returns the new row's URI.
		if (id>0) {
			cr.update(getUri(), v, null, null);
			uri = getUri();
		} else {
			uri = cr.insert(ThingsToDoUtils.REPETITIONS_URI, v);
		}
		
		// read inserted data
		Cursor c = cr.query(uri, PROJECTION, null, null, null);
		c.moveToFirst();
		read(c);
		c.close();
	}
	
	/** delete the item. */
	@Override
	public void delete(Context context) {
		// Removes the row at once, unlike the inherited delete, which keeps rows not pending
		// insert and only marks them for a sync delete.
		context.getContentResolver().delete(getUri(), null, null);
	}

	@Override
	public Uri getUri() {
		// The row URI is the repetitions URI with the id appended, so it points at a row only
		// after id has been set by read or save.
		return Uri.withAppendedPath(ThingsToDoUtils.REPETITIONS_URI, ""+id);
	}
	
	public MTaskList getTaskList(Context context) {
		return MTaskList.findById(context, tasklistId);
	}
	
	/**
	 * get next due date.(For standard due date calculation)
	 */
	public Time getNextDueDate() {
		// Lazily copies the basis date, then returns the field itself, so a caller that changes
		// the returned Time changes this rule's next due.
		if (nextDueDate==null) {
			nextDueDate = new Time(basisDueDate);
		}
		
		return nextDueDate;
	}
	
	
	/** set next due date. (For standard due date calculation) */
	public void setNextDueDate(Time nextDueDate) {
		this.nextDueDate = nextDueDate;
	}
	
	/**
	 * getNextCreateDate
	 * @return nextDueDate - preparation days
	 */
	public Time getNextCreateDate() {
		// Works on a copy so the subtraction leaves nextDueDate unchanged; e.g. a due of March 5
		// with 7 preparation days gives March -2, which normalize turns into February 26 in a
		// non-leap year.
		Time ret = new Time(getNextDueDate());
		ret.monthDay -= preparationDays;
		ret.normalize(true);
		return ret;
	}
	
	/**
	 * Find logs of this repetition.
	 * 
	 * @param context
	 * @return
	 */
	public List<MRepetitionLog> findLogs(Context context) {
		// Logs come newest first because they are sorted on created descending.
		Cursor c = context.getContentResolver().query(ThingsToDoUtils.getLogsUri(id),
				MRepetitionLog.PROJECTION, null, null, "created desc");
		
		List<MRepetitionLog> ret = new ArrayList<MRepetitionLog>();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MRepetitionLog item = new MRepetitionLog(c);
			ret.add(item);
			c.moveToNext();
		}
		c.close();
		
		return ret;
	}
	
	/**
	 * add log
	 * 
	 * @param context
	 * @param logType
	 * @param message
	 * @param taskId
	 */
	public void addLog(Context context, MRepetitionLog.LogType logType, String message, long taskId) {
		// The log is tied to this rule's id, so the rule must already be saved for the log to
		// point at its row.
		MRepetitionLog log = new MRepetitionLog();
		log.setLogType(logType);
		log.setMessage(message);
		log.setTaskId(taskId);
		log.setRepetitionId(id);
		log.save(context);
	}

	/**
	 * find all active repetitions
	 * 
	 * @param context
	 * @return list
	 */
	public static List<MRepetition> findAllActive(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(ThingsToDoUtils.REPETITIONS_URI, PROJECTION,
				"activated = 1", null, null);
		
		List<MRepetition> ret = createList(c);
		c.close();
		
		return ret;
	}
	
	private static List<MRepetition> createList(Cursor c) {
		List<MRepetition> ret = new ArrayList<MRepetition>();
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MRepetition item = new MRepetition(c);
			ret.add(item);
			c.moveToNext();
		}
		
		return ret;
	}
	
	/**
	 * proceed repetition.<br />
	 * (increment count, calculate nextDueDate, save)
	 * 
	 * @param context
	 * @return true if next task creation is needed.
	 */
	public boolean proceed(Context context) {
		boolean ret = false;
		// Count goes up on every call, whatever the type.
		count++;

		Time today = ThingsToDoUtils.today();
		
		nextDueDate = getNextDueDate();
		switch (type) {
		case KEEP_INTERVAL:
			// KEEP_INTERVAL measures from the current moment: the next due becomes now plus one
			// interval, and the previous due is ignored.
			nextDueDate.set(System.currentTimeMillis());
			nextDueDate.normalize(false);
			addInterval(nextDueDate);
			break;
		case KEEP_NUMBER_OF_TIMES:
			// Example with a 7-day interval and 2 preparation days: a due of Jan 10 moves to Jan
			// 17, creation date Jan 15; if today is Jan 20 the creation date has passed and true
			// is returned so the next task is needed now.
			addInterval(nextDueDate);
			if (getNextCreateDate().before(today)) {
				// creation date already passed, so the next task is needed now
				ret = true;
			}
			break;
		case KEEP_CYCLE:
				// Steps whole intervals until the creation date lies after today. With a due of
				// Jan 10, 7 days, 2 preparation days and today Jan 20: creation Jan 8, then Jan
				// 15, neither after today, so the due ends at Jan 24 with creation Jan 22. This
				// branch always returns false.
				while (!getNextCreateDate().after(today)) {
					addInterval(nextDueDate);
				}
			break;
		default:
			break;
		}
		
		// Saving writes the new count and nextDueDate, then re-reads the row.
		save(context);
		
		return ret;
	}

	private void addInterval(Time time) {
		switch (intervalType) {
		case DAYS:
			// normalize(true) ignores daylight saving and carries overflow into month and year,
			// e.g. January 35 becomes February 4.
			time.monthDay += intervalQuantity;
			time.normalize(true);
			break;
		case WEEKS:
			time.monthDay += intervalQuantity * 7;
			time.normalize(true);
			break;
		case MONTHS:
			// Month overflow carries into the day: January 31 plus one month is February 31, which
			// normalize turns into early March.
			time.month += intervalQuantity;
			time.normalize(true);
			break;
		case YEARS:
			time.year += intervalQuantity;
			time.normalize(true);
			break;
		default:
			break;
		}
	}

	/** 現在進行中のタスクの期限日時を取得 */
	public Time getCurrentDueDate(Context context) {
		Time ret = null;

		ContentResolver cr = context.getContentResolver();
		// Selects this rule's tasks that are still open, not deleted, not queued for a sync delete
		// and that have a due date.
		String cond = "repetition_id=" + id
				+ " and status<>'completed'"
				+ " and is_deleted<>1"
				+ " and sync_action<>'delete'"
				+ " and due is not null";
		// Sorted by due ascending, so the first row holds the earliest open due; null is returned
		// when no task matches.
		Cursor c = cr.query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION, cond, null, "due");

		if (c.getCount() != 0) {
			c.moveToFirst();
			MTask task = new MTask(c);
			ret = task.getDue();
		}
		c.close();
		
		return ret;
	}

}
