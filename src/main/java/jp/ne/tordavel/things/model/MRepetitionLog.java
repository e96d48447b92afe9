/*
 * Records one event in a repetition rule's history, such as a task created, done, canceled or
 * deleted, with a message and the task id. read fills the fields from a PROJECTION row, and save
 * inserts them under the owning rule's logs URI and then re-reads the row so id and created match
 * what was stored.
 */
package jp.ne.tordavel.things.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;

public class MRepetitionLog extends BaseModel {
	
	public static enum LogType {
		CREATED(R.string.label_created),
		DONE(R.string.label_done),
		CANCELED(R.string.label_canceled),
		DELETED(R.string.label_deleted);
		
		private int labelId;
		private LogType(int labelId) {
			this.labelId = labelId;
		}
		
		public int getLabelId() {
			return labelId;
		}
	}

	/**
	 * Column order must match the COL_ constants, which read uses as indexes.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id",				// 0
		"repetition_id",	// 1
		"log_type",			// 2
		"created",			// 3
		"message",			// 4
		"task_id",			// 5
	};
	public static final int COL_ID = 0;
	public static final int COL_REPETITION_ID = 1;
	public static final int COL_LOG_TYPE = 2;
	public static final int COL_CREATED = 3;
	public static final int COL_MESSAGE = 4;
	public static final int COL_TASK_ID = 5;

	private long id;
	/** creation time of the log */
	private Time created;
	private long repetitionId;
	private String message;
	private LogType logType;
	private long taskId;

	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRepetitionId() {
		return repetitionId;
	}

	public void setRepetitionId(long repetitionId) {
		this.repetitionId = repetitionId;
	}

	/**
	 * Reads the same field as getLogType; both accessor pairs work on logType.
	 */
	public LogType getStatus() {
		return logType;
	}

	public void setStatus(LogType status) {
		this.logType = status;
	}

	public Time getCreated() {
		return created;
	}
	
	public void setCreated(Time created) {
		this.created = created;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * @return the logType
	 */
	public LogType getLogType() {
		return logType;
	}

	/**
	 * @param logType the logType to set
	 */
	public void setLogType(LogType logType) {
		this.logType = logType;
	}

	public MRepetitionLog() {
	}
	
	public MRepetitionLog(Cursor c) {
		read(c);
	}

	private void read(Cursor c) {
		id = c.getLong(COL_ID);
		repetitionId = c.getLong(COL_REPETITION_ID);
		// log_type holds name(), so unknown text makes valueOf throw IllegalArgumentException.
		logType = LogType.valueOf(c.getString(COL_LOG_TYPE));
		// created is stored in milliseconds, and longToTime maps 0 to null.
		created = longToTime(c.getLong(COL_CREATED));
		message = c.getString(COL_MESSAGE);
		taskId = c.getLong(COL_TASK_ID);
	}
	
	/**
	 * save
	 * @param context
	 */
	public void save(Context context) {
		ContentValues v = new ContentValues();
		v.put("repetition_id", repetitionId);
		// logType must be set before saving, since name() is called on it.
		v.put("log_type", logType.name());
		v.put("message", message);
		v.put("task_id", taskId);
		
		ContentResolver cr = context.getContentResolver();
		
		Uri uri;
		if (id>0) {
			cr.update(getUri(), v, null, null);
			uri = getUri();
		} else {
			// Only a new row is stamped with the current time in milliseconds, and it is inserted
			// under the logs URI of repetitionId.
			v.put("created", System.currentTimeMillis());
			uri = cr.insert(ThingsToDoUtils.getLogsUri(repetitionId), v);
		}
		
		// read inserted data
		Cursor c = cr.query(uri, PROJECTION, null, null, null);
		// Re-reading the stored row fills in the generated id and the created time.
		c.moveToFirst();
		read(c);
		c.close();
	}

}
