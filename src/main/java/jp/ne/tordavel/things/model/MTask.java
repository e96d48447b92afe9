/*
 * Maps rows of the tasks content provider to task objects and back, and mirrors Google Tasks
 * server records into that table. Static finders build a selection for each view filter, query
 * through the ContentResolver with the shared PROJECTION, and turn each cursor row into an
 * instance via read; findByFilter picks the finder and the ORDER BY clause. Local edits go through
 * save, which marks the row for sync with sync_is_scheduled and sync_action and then re-reads it,
 * while insert and update write server data with those flags cleared. read takes columns by index,
 * so the COL_ constants must stay in step with PROJECTION. Deleting a task reattaches its children
 * to the deleted task's own parent.
 */
package jp.ne.tordavel.things.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.google.api.services.tasks.model.Task;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;

/**
 * Each instance holds one task row, and originalStatus keeps the status as last read so that save
 * can tell when a task was completed or reopened.
 */
public class MTask extends BaseModel {

    /**
     * Column list used by every query here; each COL_ constant is an index into this array, so
     * adding or reordering a column means changing the matching constant too.
     */
    public static final String[] PROJECTION = { "_id",
            "status", "gtask_id",
            "gtask_link", "title",
            "parent_gtask_id", "parent_id",
            "is_deleted", "completed",
            "due", "etag",
            "notes", "gtask_position",
            "is_hidden",
            "sync_is_scheduled",
            "sync_action", "updated",
            "tasklist_id",
            "repetition_id", "created"
    };

    /**
     * Index constants follow PROJECTION's order; for example COL_TITLE is 4 because "title" is the
     * fifth entry.
     */
    public static final int COL_ID = 0;

    public static final int COL_STATUS = 1;

    public static final int COL_GTASK_ID = 2;

    public static final int COL_GTASK_LINK = 3;

    public static final int COL_TITLE = 4;

    public static final int COL_PARENT_GTASK_ID = 5;

    public static final int COL_PARENT_ID = 6;

    public static final int COL_IS_DELETED = 7;

    public static final int COL_COMPLETED = 8;

    public static final int COL_DUE = 9;

    public static final int COL_ETAG = 10;

    public static final int COL_NOTES = 11;

    public static final int COL_GTASK_POSITION = 12;

    public static final int COL_IS_HIDDEN = 13;

    public static final int COL_SYNC_IS_SCHEDULED = 14;

    public static final int COL_SYNC_ACTION = 15;

    public static final int COL_UPDATED = 16;

    public static final int COL_TASKLIST_ID = 17;

    public static final int COL_REPETITION_ID = 18;

    /**
     * Last index, 19, for the twenty columns in PROJECTION.
     */
    public static final int COL_CREATED = 19;

    /**
     * Local row id; save inserts a new row when this is not positive and updates the existing row
     * otherwise.
     */
    private long id;

    /**
     * Local id of the parent row; updateParent stores null in the table when given 0.
     */
    private long parentId;

    private String title;

    private MTaskStatus status;

    private Time updated;

    private boolean deleted;

    private Time completed;

    private Time due;

    private String etag;

    private String notes;

    private boolean hidden;

    /**
     * Server-side id, which findByGtaskId and getIdOrNull use to turn a server parent reference
     * into a local parent_id.
     */
    private String gtaskId;

    private String gtaskParentId;

    private String gtaskPosition;

    private String gtaskLink;

    private long tasklistId;

    /**
     * Set to status by every read, so it holds the status as of the last load or save.
     */
    private MTaskStatus originalStatus;

    /**
     * 0 means the task has no repetition, and getRepetition then returns null without querying.
     */
    private long repetitionId;

    private Time created;

    public MTask() {
    }

    /**
     * Reads whatever row the cursor is currently on, so the cursor must already be positioned on a
     * valid row.
     */
    public MTask(Cursor cursor) {
        read(cursor);
    }

    /**
     * Walks forward with moveToNext from the current position, so a freshly queried cursor yields
     * every row; it does not close the cursor, and each caller closes it after this returns.
     */
    private static List<MTask> createList(Cursor cursor) {
        List<MTask> list = new ArrayList<MTask>();
        while (cursor.moveToNext()) {
            MTask task = new MTask(cursor);
            list.add(task);
        }
        return list;
    }

    /**
     * A tasklistId of 0 or less searches every list; otherwise only that list's rows are returned.
     */
    public static List<MTask> findAll(Context context, long tasklistId, boolean includeCompleted,
            String order) {
        ContentResolver cr = context.getContentResolver();
        // Rows whose pending sync action is 'delete' are left out of every finder in this class
        // except findChildren.
        String selection = "sync_action <> 'delete'";
        String[] selectionArgs = null;
        if (tasklistId > 0L) {
            selection += " and tasklist_id = ?";
            selectionArgs = new String[] {
                    "" + tasklistId
            };
        }
        // Excluding completed tasks keeps only rows whose status text is 'needsAction'.
        if (!includeCompleted) {
            if (selection.length() > 0) {
                selection += " and ";
            }
            selection += "status='needsAction'";
        }
        // The order argument is used as the ORDER BY clause, as built by findByFilter.
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Returns tasks that have a due value that is neither null nor 0, the two forms an empty due
     * date takes in the table.
     */
    public static List<MTask> findAllScheduled(Context context, long tasklistId,
            boolean includeCompleted, String order) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sync_action <> 'delete' and due is not null and due <> 0";
        String[] selectionArgs = null;
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        if (!includeCompleted) {
            selection += " and status='needsAction'";
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    public static List<MTask> findAllOverdue(Context context, long tasklistId,
            boolean includeCompleted, String order) {
        ContentResolver cr = context.getContentResolver();
        // Cutoff is now minus 86,400,000 ms, one day; a task due 30 hours ago matches, while one
        // due 12 hours ago does not.
        long todayTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
        String selection = "sync_action <> 'delete' and due is not null and due <= ?";
        String[] selectionArgs = {
            "" + todayTime
        };
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        if (!includeCompleted) {
            selection += " and status='needsAction'";
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Complement of findAllScheduled: tasks whose due is null or 0. findByFilter uses it for the
     * PENDING filter.
     */
    public static List<MTask> findAllStuck(Context context, long tasklistId,
            boolean includeCompleted, String order) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sync_action <> 'delete' and (due is null or due == 0)";
        String[] selectionArgs = null;
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        if (!includeCompleted) {
            selection += " and status='needsAction'";
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Returns tasks whose due time lies strictly after the current clock time.
     */
    public static List<MTask> findAllNext(Context context, long tasklistId,
            boolean includeCompleted, String order) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sync_action <> 'delete' and (due > ?)";
        String[] selectionArgs = {
            "" + System.currentTimeMillis()
        };
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        if (!includeCompleted) {
            selection += " and status='needsAction'";
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Takes no includeCompleted flag because the selection already asks for completed rows only.
     */
    public static List<MTask> findAllCompleted(Context context, long tasklistId, String order) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sync_action <> 'delete' and (status = 'completed')";
        String[] selectionArgs = null;
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Matches any due earlier than the current moment, so tasks due earlier today and tasks due on
     * past days both match. A null due never matches, because a comparison with null is not true
     * in SQL.
     */
    public static List<MTask> findAllToday(Context context, long tasklistId,
            boolean includeCompleted, String order) {
        ContentResolver cr = context.getContentResolver();
        String selection = "sync_action <> 'delete' and due < ?";
        String[] selectionArgs = {
            "" + System.currentTimeMillis()
        };
        if (tasklistId > 0L) {
            selection += " and tasklist_id = " + tasklistId;
        }
        if (!includeCompleted) {
            selection += " and status='needsAction'";
        }
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION, selection, selectionArgs,
                order);
        List<MTask> ret = createList(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Turns the sort type into an ORDER BY clause, with gtask_position for any other sort value,
     * then dispatches on the filter. A null filter behaves like ALL, and an unrecognized filter
     * returns null rather than an empty list, so callers must handle a null result.
     */
    public static List<MTask> findByFilter(Context context, TaskFilterType filter,
            TaskSortType sort, long currentTasklistId, boolean includeCompleted) {
        String order;
        switch (sort) {
            case NEW:
                order = "updated desc";
                break;
            case OLD:
                order = "updated asc";
                break;
            case NEW_DUE:
                order = "due desc";
                break;
            case OLD_DUE:
                order = "due asc";
                break;
            case TITLE:
                order = "title";
                break;
            default:
                order = "gtask_position";
        }
        List<MTask> list;
        if (filter == null) {
            list = findAll(context, currentTasklistId, includeCompleted, order);
        } else {
            switch (filter) {
                case ALL:
                    list = findAll(context, currentTasklistId, includeCompleted, order);
                    break;
                case TODAY:
                    list = findAllToday(context, currentTasklistId, includeCompleted, order);
                    break;
                // COMPLETED ignores includeCompleted and always returns completed rows.
                case COMPLETED:
                    list = findAllCompleted(context, currentTasklistId, order);
                    break;
                case PENDING:
                    list = findAllStuck(context, currentTasklistId, includeCompleted, order);
                    break;
                case OVERDUE:
                    list = findAllOverdue(context, currentTasklistId, includeCompleted, order);
                    break;
                case SCHEDULED:
                    list = findAllScheduled(context, currentTasklistId, includeCompleted, order);
                    break;
                case NEXT:
                    list = findAllNext(context, currentTasklistId, includeCompleted, order);
                    break;
                default:
                    list = null;
                    break;
            }
        }
        return list;
    }

    /**
     * Returns the first row with the given server id, or null when no row has it.
     */
    public static MTask findByGtaskId(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION,
                "gtask_id = ?", new String[] {
                    id
                }, null);
        if (!cursor.moveToFirst()) {
            // record is not found
            cursor.close();
            return null;
        }

        MTask ret = new MTask(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Returns null when no row has that local id.
     */
    public static MTask findById(Context context, long id) {
        MTask ret = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION,
                "_id = ?", new String[] {
                    "" + id
                }, null);
        if (cursor.moveToFirst()) {
            ret = new MTask(cursor);
        }
        cursor.close();
        return ret;
    }

    /**
     * Stores a task fetched from the server as an already-synced row in the local list whose
     * server id is gtaskTasklistId. That list must already exist locally, because its local id is
     * read from the lookup result. The stored row is then read back through the URI the provider
     * returns, so the result carries the assigned _id.
     */
    public static MTask insert(Context context, String gtaskTasklistId, Task task) {
        ContentResolver cr = context.getContentResolver();

        MTaskList taskList = MTaskList.findByGtaskId(context, gtaskTasklistId);

        ContentValues values = new ContentValues();
        values.put("status", task.status);
        values.put("gtask_id", task.id);
        values.put("gtask_link", task.selfLink);
        values.put("title", task.title);
        values.put("parent_gtask_id", task.parent);
        // The parent's local id resolves only if the parent is already stored; otherwise parent_id
        // is null and only parent_gtask_id records the link. Inserting parents before their
        // children keeps both columns filled.
        values.put("parent_id", getIdOrNull(context, task.parent));
        // The server's Boolean flags may be null, which is stored as 0 just like false.
        values.put("is_deleted", task.deleted != null
                && task.deleted ? 1 : 0);
        values.put("completed", parseDatetimeOrNull(task.completed));
        values.put("due", parseDueOrNull(task.due));
        values.put("etag", task.etag);
        values.put("notes", task.notes);
        values.put("gtask_position", task.position);
        values.put("is_hidden", task.hidden != null
                && task.hidden ? 1 : 0);
        // Sync flags are cleared because this row matches the server copy, with nothing pending.
        values.put("sync_is_scheduled", "0");
        values.put("sync_action", "");
        values.put("updated", parseDatetimeOrNull(task.updated));
        values.put("tasklist_id", taskList.getId());
        // created records the local insert time, not a server time.
        values.put("created", System.currentTimeMillis());

        Uri uri = cr.insert(ThingsToDoUtils.TASKS_URI, values);

        // Re-querying by the returned URI picks up the generated _id and any defaults the provider
        // filled in.
        Cursor cursor = cr.query(uri, PROJECTION, null, null, null);
        cursor.moveToFirst();
        MTask ret = new MTask(cursor);

        cursor.close();
        return ret;
    }

    /**
     * Returns a boxed Long, so the no-parent case puts SQL null into ContentValues. It returns
     * null both when gtaskId is null and when no local row has that server id.
     */
    private static Long getIdOrNull(Context context, String gtaskId) {
        if (gtaskId == null) {
            return null;
        }
        MTask mTask = findByGtaskId(context, gtaskId);
        return mTask == null ? null : mTask.getId();
    }

    /**
     * Copies the locally editable fields (status, title, due, notes) onto the given server task,
     * or onto a new one that carries this task's server id. Parent, position and other server
     * fields on a passed-in task are left as they were. Setting completed to null for a
     * needsAction task clears the completion time on the server copy when a task is reopened.
     */
    public Task convertToGtask(Task gtask) {
        if (gtask == null) {
            gtask = new Task();
            gtask.id = gtaskId;
        }
        gtask.status = status.getGtaskStatus();
        gtask.title = title;
        if (status == MTaskStatus.NEEDS_ACTION) {
            gtask.completed = null;
        }
        gtask.due = convertToServerTime(due);
        gtask.notes = notes;

        return gtask;
    }

    public Time getCompleted() {
        return completed;
    }

    public Time getDue() {
        return due;
    }

    /**
     * Returns an empty string when there is no due date or it is 0. A date more than a year away
     * from now in either direction is shown as month and year, and a closer one as month and day.
     */
    public CharSequence getDueString() {
        // NON NLS
        String displayDate = "";
        if (due != null && due.toMillis(false) != 0) {
            // NON NLS
            long diff = System.currentTimeMillis() - due.toMillis(false);
            // 365L forces long arithmetic: 365*24*60*60*1000 is 31,536,000,000 ms, which would
            // overflow an int.
            if (Math.abs(diff) > 365L * 24 * 60 * 60 * 1000) {
                displayDate = due.format("%b %Y");
            } else {
                // NON NLS
                displayDate = due.format("%b " + due.monthDay);
            }
        }
        return displayDate;
    }

    public String getEtag() {
        return etag;
    }

    public String getGtaskId() {
        return gtaskId;
    }

    public String getGtaskLink() {
        return gtaskLink;
    }

    public String getGtaskParentId() {
        return gtaskParentId;
    }

    public String getGtaskPosition() {
        return gtaskPosition;
    }

    /**
     * Resolves the local list id to that list's server id; it logs a warning and returns null when
     * the local list row is missing.
     */
    public String getGtaskTaskListId(Context context) {
        MTaskList taskList = MTaskList.findById(context, tasklistId);
        if (taskList == null) {
            Log.w("ThingsToDo", "including tasklist is not found"); // NON NLS
            return null;
        }
        return taskList.getGtaskId();
    }

    public long getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public long getParentId() {
        return parentId;
    }

    public MTaskStatus getStatus() {
        return status;
    }

    public long getTasklistId() {
        return tasklistId;
    }

    public String getTitle() {
        return title;
    }

    public Time getUpdated() {
        return updated;
    }

    @Override
    public Uri getUri() {
        return ThingsToDoUtils.getTaskUri(id);
    }

    public boolean isCompleted() {
        return status == MTaskStatus.COMPLETED;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Fills every field from the cursor's current row by COL_ index, then resets originalStatus so
     * a later save only sees status changes made after this read.
     */
    public void read(Cursor cursor) {
        id = cursor.getLong(COL_ID);
        parentId = cursor.getLong(COL_PARENT_ID);
        title = cursor.getString(COL_TITLE);
        status = MTaskStatus.fromString(cursor.getString(COL_STATUS));
        updated = longToTime(cursor.getLong(COL_UPDATED));
        // Flags are stored as integers, and only the value 1 reads as true.
        deleted = (cursor.getInt(COL_IS_DELETED) == 1);
        completed = longToTime(cursor.getLong(COL_COMPLETED));
        due = longToTime(cursor.getLong(COL_DUE));
        etag = cursor.getString(COL_ETAG);
        notes = cursor.getString(COL_NOTES);
        hidden = (cursor.getInt(COL_IS_HIDDEN) == 1);
        gtaskId = cursor.getString(COL_GTASK_ID);
        gtaskParentId = cursor.getString(COL_PARENT_GTASK_ID);
        gtaskPosition = cursor.getString(COL_GTASK_POSITION);
        gtaskLink = cursor.getString(COL_GTASK_LINK);
        setSyncIsScheduled(cursor.getInt(COL_SYNC_IS_SCHEDULED));
        setSyncAction(cursor.getString(COL_SYNC_ACTION));
        tasklistId = cursor.getLong(COL_TASKLIST_ID);
        repetitionId = cursor.getLong(COL_REPETITION_ID);
        created = longToTime(cursor.getLong(COL_CREATED));

        originalStatus = status;
    }

    /**
     * Writes local edits and marks the row for sync with sync_is_scheduled set to 1. An existing
     * row gets sync_action "update" unless another action is already pending. A new row gets
     * "insert" and a created time. Finally the row is read back into this object, so id and the
     * stored values reflect the table. A null status is saved as needsAction.
     */
    public void save(Context context) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("status",
                status == null ? MTaskStatus.NEEDS_ACTION.getGtaskStatus() : status.getGtaskStatus());
        values.put("gtask_id", gtaskId);
        values.put("gtask_link", gtaskLink);
        values.put("title", title);
        values.put("parent_gtask_id", gtaskParentId);
        values.put("parent_id", getIdOrNull(context, gtaskParentId));
        values.put("is_deleted", deleted ? 1 : 0);
        // A missing completion time is stored as 0, while a missing due date is stored as null on
        // the next line.
        values.put("completed",
                completed == null ? 0 : completed.toMillis(false));
        // A null due or a due of 0 becomes SQL null, so the task matches findAllStuck and not
        // findAllScheduled.
        values.put("due",
                (due != null && due.toMillis(false) != 0) ? due.toMillis(false) : null);
        values.put("etag", etag);
        values.put("notes", notes);
        values.put("gtask_position", gtaskPosition);
        values.put("is_hidden", hidden ? 1 : 0);
        values.put("sync_is_scheduled", "1");
        // A task without an updated time is stamped with the current time.
        values.put("updated",
                updated == null ? System.currentTimeMillis() : updated.toMillis(false));
        values.put("tasklist_id", tasklistId);
        values.put("repetition_id", repetitionId);

        Uri uri;
        if (id > 0L) {
            // record is already exists.
            MRepetition repetition = getRepetition(context);
            // Repetition logs are written only when the status changed since the last read:
            // completing the task logs DONE, and reopening it logs CANCELED.
            if (repetition != null && (status != originalStatus)) {
                if (status == MTaskStatus.COMPLETED) {
                    repetition.addLog(context, MRepetitionLog.LogType.DONE, "", id);
                }
                if (status == MTaskStatus.NEEDS_ACTION) {
                    repetition.addLog(context, MRepetitionLog.LogType.CANCELED, "", id);
                }
            }

            // A pending action such as "insert" is kept, so a task not yet pushed to the server
            // stays an insert instead of turning into an update.
            if (ThingsToDoUtils.isBlank(getSyncAction())) {
                values.put("sync_action", "update");
            }
            cr.update(getUri(), values, null, null);
            uri = getUri();
        } else {
            values.put("sync_action", "insert");
            values.put("created", System.currentTimeMillis());
            uri = cr.insert(ThingsToDoUtils.TASKS_URI, values);
        }

        // Both branches re-read the stored row: the existing URI for updates, and the URI returned
        // by the provider for inserts.
        Cursor cursor = cr.query(uri, PROJECTION, null, null, null);
        cursor.moveToFirst();

        // read resets originalStatus, so saving twice with no change in between logs a repetition
        // event only once.
        read(cursor);
        cursor.close();
    }

    public void setCompleted(Time completed) {
        this.completed = completed;
    }

    public void setDeleted(boolean is_deleted) {
        deleted = is_deleted;
    }

    public void setDue(Time due) {
        this.due = due;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setGtaskId(String gtask_id) {
        gtaskId = gtask_id;
    }

    public void setGtaskLink(String gtask_link) {
        gtaskLink = gtask_link;
    }

    public void setGtaskParentId(String gtaskParentId) {
        this.gtaskParentId = gtaskParentId;
    }

    public void setGtaskPosition(String gtaskPosition) {
        this.gtaskPosition = gtaskPosition;
    }

    public void setHidden(boolean is_hidden) {
        hidden = is_hidden;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParentId(long parent_id) {
        parentId = parent_id;
    }

    public void setStatus(MTaskStatus status) {
        this.status = status;
    }

    public void setTasklistId(long tasklistId) {
        this.tasklistId = tasklistId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(Time updated) {
        this.updated = updated;
    }

    public MTaskStatus getOriginalStatus() {
        return originalStatus;
    }

    public void setOriginalStatus(MTaskStatus originalStatus) {
        this.originalStatus = originalStatus;
    }

    public long getRepetitionId() {
        return repetitionId;
    }

    public void setRepetitionId(long repetitionId) {
        this.repetitionId = repetitionId;
    }

    /**
     * Overwrites this task's row with server data and clears its sync flags. gtask_id, created and
     * repetition_id are left as they are. It returns the provider's count of updated rows and does
     * not refresh this object's fields, so call reload to see the new values. The local list for
     * gtask_tasklist_id must already exist.
     */
    public int update(Context context, String gtask_tasklist_id, Task gtask) {
        MTaskList tasklist = MTaskList.findByGtaskId(context, gtask_tasklist_id);
        long tasklist_id = tasklist.getId();

        ContentValues values = new ContentValues();
        values.put("status", gtask.status);
        values.put("gtask_link", gtask.selfLink);
        values.put("title", gtask.title);
        values.put("parent_gtask_id", gtask.parent);
        values.put("parent_id", getIdOrNull(context, gtask.parent));
        values.put("is_deleted", (gtask.deleted != null &&
                gtask.deleted ? 1 : 0));
        values.put("completed", parseDatetimeOrNull(gtask.completed));
        values.put("due", parseDueOrNull(gtask.due));
        values.put("etag", gtask.etag);
        values.put("notes", gtask.notes);
        values.put("gtask_position", gtask.position);
        values.put("is_hidden", (gtask.hidden != null &&
                gtask.hidden ? 1 : 0));
        values.put("sync_is_scheduled", "0");
        values.put("sync_action", "");
        values.put("updated", parseDatetimeOrNull(gtask.updated));
        values.put("tasklist_id", tasklist_id);

        ContentResolver cr = context.getContentResolver();
        return cr.update(getUri(), values, null, null);
    }

    /**
     * Returns every row whose parent_id is this task's local id, with no filter on sync_action, so
     * children already pending deletion are included.
     */
    public List<MTask> findChildren(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION,
                "parent_id=?", new String[] {
                    "" + id
                }, null);
        List<MTask> ret = new ArrayList<MTask>();
        while (cursor.moveToNext()) {
            MTask task = new MTask(cursor);
            ret.add(task);
        }
        cursor.close();
        return ret;
    }

    /**
     * Deletes this row through the base class first, then reattaches each child to this task's own
     * parent. For A > B > C, deleting B makes C a child of A, and deleting a top-level task gives
     * its children parentId 0, which is stored as null.
     */
    @Override
    public void delete(Context context) {
        super.delete(context);
        List<MTask> children = findChildren(context);
        for (MTask child : children) {
            child.updateParent(context, gtaskParentId, parentId);
        }
    }

    /**
     * Points this row at a new parent, schedules it for sync and re-reads it. sync_action becomes
     * "move" when it is blank or "update", while other pending actions such as "insert" or
     * "delete" are kept.
     */
    public void updateParent(Context context, String gtaskParentId, long parentId) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("parent_gtask_id", gtaskParentId);
        // A parentId of 0 means no parent and is stored as SQL null.
        values.put("parent_id", parentId == 0 ? null : parentId);
        values.put("sync_is_scheduled", "1");
        // updated keeps the in-memory time, so re-parenting does not change the task's updated
        // timestamp unless that time was null.
        values.put("updated",
                updated == null ? System.currentTimeMillis() : updated.toMillis(false));
        values.put("tasklist_id", tasklistId);

        if (ThingsToDoUtils.isBlank(getSyncAction())) {
            values.put("sync_action", "move");
        } else if ("update".equals(getSyncAction())) {
            values.put("sync_action", "move");
        }

        cr.update(getUri(), values, null, null);

        Uri uri = getUri();

        Cursor cursor = cr.query(uri, PROJECTION, null, null, null);
        cursor.moveToFirst();

        read(cursor);
        cursor.close();
    }

    /**
     * Uses the due label resource as the button text when getDueString has nothing to show.
     */
    public String getDueButtonString(Context context) {
        String str = getDueString().toString();
        if (str.length() == 0) {
            str = context.getString(R.string.label_due);
        }
        return str;
    }

    /**
     * The copy gets no id, server ids, parent, position or etag, so saving it inserts a new row
     * with sync_action "insert". Its originalStatus is null.
     */
    public MTask duplicate() {
        // copies the task content into a new, unsaved task
        MTask newOne = new MTask();
        newOne.completed = completed;
        newOne.deleted = deleted;
        newOne.due = due;
        newOne.hidden = hidden;
        newOne.tasklistId = tasklistId;
        newOne.title = title;
        newOne.repetitionId = repetitionId;
        newOne.notes = notes;
        newOne.status = status;
        // FIXME duplicate other value

        return newOne;
    }

    /**
     * Re-homes the task by copying it, deleting this row (its children move up to its parent) and
     * saving the copy under newTaskListId. This object is then pointed at the new row and
     * reloaded, so both this object and the returned one describe the new row.
     */
    public MTask moveTaskList(Context context, long newTaskListId) {
        MTask newTask = duplicate();
        this.delete(context);
        newTask.setTasklistId(newTaskListId);
        newTask.save(context);
        this.setId(newTask.getId());
        this.reload(context);
        return newTask;
    }

    public MTaskList getTaskList(Context context) {
        return MTaskList.findById(context, tasklistId);
    }

    /**
     * Reloads this object by local id and throws IllegalStateException when the row no longer
     * exists.
     */
    public void reload(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ThingsToDoUtils.TASKS_URI, PROJECTION,
                "_id = ?", new String[] {
                    "" + id
                }, null);
        if (!cursor.moveToFirst()) {
            // record is not found
            cursor.close();
            throw new IllegalStateException("task._id = " + id);
        }

        read(cursor);
        cursor.close();
    }

    /**
     * Reads from the cursor's current position until it passes the last row, so the caller must
     * move the cursor to the first row beforehand. Unlike createList, this method closes the
     * cursor itself.
     */
    public static List<MTask> cursorToList(Cursor cursor) {
        List<MTask> list = new ArrayList<MTask>();
        while (!cursor.isAfterLast()) {
            list.add(new MTask(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Loads the repetition row by appending repetitionId to the repetitions URI. It returns null
     * when repetitionId is 0 or when no such row exists.
     */
    public MRepetition getRepetition(Context context) {
        MRepetition repetition = null;
        if (repetitionId != 0) {
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ThingsToDoUtils.REPETITIONS_URI, "" + repetitionId),
                    MRepetition.PROJECTION, null, null, null); // NON NLS
            if (cursor.moveToFirst()) {
                repetition = new MRepetition(cursor);
            }
            cursor.close();
        }
        return repetition;
    }

}
