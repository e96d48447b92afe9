/*
 * Represents one task list row stored behind ThingsToDoUtils.TASKLISTS_URI, paired with a Google
 * Tasks TaskList. Static finders query with PROJECTION and build instances through read, which
 * takes columns by the COL_ indexes, so the projection order and those indexes must stay in step.
 * insert stores a list fetched from Google as already in sync, while save writes local edits,
 * marks them for sync and then reloads the row. delete removes the list's tasks and repetitions
 * before the list itself, and the getters turn an unset icon or colour into a display default.
 */
package jp.ne.tordavel.things.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.google.api.services.tasks.model.TaskList;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;

/**
 * タスクリスト.
 * 
 *
 */
public class MTaskList extends BaseModel {

    /**
     * アイコン
     */
    static public enum Icon {
        /**
         * Each constant binds a drawable; the constant's name is what save stores in icon_name and
         * what fromName looks up, so renaming a constant makes rows holding the old name read back
         * as null and display as BLANK.
         */
        BLANK(R.drawable.tl_icon_blank),
        AIRPLANE(R.drawable.tl_icon_airplane),
        AMUSEMENT(R.drawable.tl_icon_amusement),
        BABY(R.drawable.tl_icon_baby),
        BOOK(R.drawable.tl_icon_book),
        BREAK(R.drawable.tl_icon_break),
        BUSINESS(R.drawable.tl_icon_business),
        CARDS(R.drawable.tl_icon_cards),
        CINAME(R.drawable.tl_icon_cinema),
        CLOCK(R.drawable.tl_icon_clock),
        ERROR(R.drawable.tl_icon_error),
        FLAG(R.drawable.tl_icon_flag),
        IMPORTANT(R.drawable.tl_icon_important),
        LOCK(R.drawable.tl_icon_lock),
        LOVE(R.drawable.tl_icon_love),
        MUSIC(R.drawable.tl_icon_music),
        NEXT(R.drawable.tl_icon_next),
        PANTHER(R.drawable.tl_icon_panther),
        PARTY(R.drawable.tl_icon_party),
        SAD(R.drawable.tl_icon_sad),
        SHOPPING(R.drawable.tl_icon_shopping),
        SMILE(R.drawable.tl_icon_smile),
        STOP(R.drawable.tl_icon_stop),
        TROUBLE(R.drawable.tl_icon_trouble),
        UNKNOWN(R.drawable.tl_icon_unknown),
        YHON(R.drawable.tl_icon_yhon);
        
        
        private int resourceId;


        /**
         * コンストラクタ
         * 
         * @param resourceId
         */
        Icon(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * drawableIdを取得します。
         * 
         * @return drawableId
         */
        public int getDrawableId() {
            return resourceId;
        }
        
        /**
         * Returns null both for a null name and for a name matching no constant, because valueOf's
         * IllegalArgumentException is swallowed; getIcon later turns that null into BLANK.
         */
        public static Icon fromName(String string) {
            Icon icon = null;
            if (string != null) {
                try {
                    icon = Icon.valueOf(string);
                } catch (IllegalArgumentException e) {
                    // 不明な名前の場合はnullのまま
                }
            }
            return icon;
        }

    }

    
    /** ID */
    private long id;

    /** ETag */
    private String etag;

    /** GTaskID */
    private String gtaskId;

    /** GTaskリンク */
    private String gtaskLink;

    /** タイトル */
    private String title;

    /** アイコン */
    private Icon icon;

    /** 前景色 */
    private int fgColor;

    /** 背景色 */
    private int bgColor;

    /**
     * Entry order fixes the positions used by the COL_ constants below, e.g. icon_name is the
     * eighth entry and so index 7; adding a column in the middle means renumbering every later
     * constant.
     */
    public static final String[] PROJECTION = {
        "_id",
        "etag",
        "gtask_id",
        "gtask_link",
        "title",
        "sync_is_scheduled",//5
        "sync_action",//6
        "icon_name",//7
        "bg_color",
        "fg_color",
    };

    public static final int COL_ID                  = 0;
    public static final int COL_ETAG                = 1;
    public static final int COL_GTASK_ID            = 2;
    public static final int COL_GTASK_LINK          = 3;
    public static final int COL_TITLE               = 4;
    public static final int COL_SYNC_IS_SCHEDULED   = 5;
    public static final int COL_SYNC_ACTION         = 6;
    public static final int COL_ICON_NAME           = 7;
    public static final int COL_BG_COLOR            = 8;
    public static final int COL_FG_COLOR            = 9;

    /**
     * アカウントに紐づくタスクリスト一覧を取得します。<br>
     * 
     * @param context
     * @return アカウントに紐づくタスクリスト一覧
     */
    static public List<MTaskList> findAll(Context context) {
        // Rows marked 'delete' stay in the table and are filtered out here; under SQL comparison
        // rules a NULL sync_action also fails this test, while rows created by insert or save
        // carry a non-null value. No rows gives an empty list.
        Cursor cursor = context.getContentResolver().query(ThingsToDoUtils.TASKLISTS_URI, PROJECTION,
                "sync_action <> 'delete'", null, null);
        List<MTaskList> ret = new ArrayList<MTaskList>();
        while (cursor.moveToNext()) {
            MTaskList tl = new MTaskList(cursor);
            ret.add(tl);
        }
        cursor.close();
        return ret;
    }

    
    /**
     * GTaskIDから紐づくタスクリストを取得します。<br>
     * 
     * @param context
     * @param gtaskId
     * @return タスクリスト
     */
    static public MTaskList findByGtaskId(Context context, String gtaskId) {
        MTaskList ret = null;

        // Only the first matching row is used and no match gives null; unlike findAll, rows marked
        // for deletion are not skipped.
        Cursor cursor = context.getContentResolver().query(ThingsToDoUtils.TASKLISTS_URI, PROJECTION, 
                "gtask_id = ?", new String[] { gtaskId }, null);
        if (cursor.moveToFirst()) {
            ret = new MTaskList(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return ret;
    }

    /**
     * idから紐づくタスクリストを取得します。<br>
     * 
     * @param context
     * @param id
     * @return タスクリスト
     */
    static public MTaskList findById(Context context, long id) {
        MTaskList ret = null;

        // The numeric id is passed as a string argument, e.g. 42 becomes "42"; a missing row gives
        // null.
        Cursor cursor = context.getContentResolver().query(ThingsToDoUtils.TASKLISTS_URI, PROJECTION, 
                "_id = ?", new String[] { "" + id }, null);
        if (cursor.moveToFirst()) {
            ret = new MTaskList(cursor);
            cursor.close();
        } else {
            cursor.close();
        }
        return ret;
    }

    /**
     * タスクリスト情報を元に作成したタスクリストを登録します。<br>
     * 
     * @param context
     * @param googleTaskList
     *            GoogleTask上のタスクリスト
     * @return ローカルのタスクリスト
     */
    static public MTaskList insert(Context context, TaskList googleTaskList) {
        // Only identity, link, etag and title come from the Google list; icon_name and the colours
        // are not written here.
        ContentValues values = new ContentValues();
        values.put("etag", googleTaskList.etag);
        values.put("gtask_id", googleTaskList.id);
        values.put("gtask_link", googleTaskList.selfLink);
        values.put("title", googleTaskList.title);

        // The list came from Google, so it is stored as not scheduled, with an empty action rather
        // than a pending 'insert'.
        values.put("sync_is_scheduled", 0);
        values.put("sync_action", "");

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(ThingsToDoUtils.TASKLISTS_URI, values);

        // Re-querying the URI returned by insert gives the returned object its new local _id and
        // the values as stored.
        Cursor cursor = resolver.query(uri, PROJECTION, null, null, null);
        cursor.moveToFirst();
        MTaskList ret = new MTaskList(cursor);
        cursor.close();
        return ret;
    }

    
    /**
     * Reads by fixed index, so the cursor must come from a PROJECTION query and already sit on a
     * row.
     */
    public void read(Cursor cursor) {
        id = cursor.getLong(COL_ID);
        etag = cursor.getString(COL_ETAG);
        gtaskId = cursor.getString(COL_GTASK_ID);
        gtaskLink = cursor.getString(COL_GTASK_LINK);
        title = cursor.getString(COL_TITLE);
        icon = Icon.fromName(cursor.getString(COL_ICON_NAME));
        fgColor = cursor.getInt(COL_FG_COLOR);
        bgColor = cursor.getInt(COL_BG_COLOR);
        setSyncIsScheduled(cursor.getInt(COL_SYNC_IS_SCHEDULED));
        setSyncAction(cursor.getString(COL_SYNC_ACTION));
    }


    /**
     * コンストラクタ
     */
    public MTaskList() {
        super();
    }

    public MTaskList(Cursor cursor) {
        read(cursor);
    }


    /**
     * A positive id means the row exists and is updated; zero or less inserts a new row marked
     * 'insert'. Either way sync_is_scheduled becomes 1 and this object is then reloaded from the
     * stored row, which fills in a newly assigned id.
     */
    public void save(Context context) {

        ContentValues values = new ContentValues();
        values.put("gtask_id", gtaskId);
        values.put("gtask_link", gtaskLink);
        values.put("etag", etag);
        values.put("title", title);

        values.put("sync_is_scheduled", 1);
        // getIcon never returns null, so an unset icon is stored as BLANK.
        values.put("icon_name", getIcon().name());
        values.put("fg_color", fgColor);
        values.put("bg_color", bgColor);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        if (id > 0) {
            // idがすでにセットされている場合は insertではなくupdateする
            if (!"insert".equals(getSyncAction())) {
                values.put("sync_action", "update");
            }
            resolver.update(getUri(), values, null, null);
            uri = getUri();
        } else {
            values.put("sync_action", "insert");
            uri = resolver.insert(ThingsToDoUtils.TASKLISTS_URI, values);
        }

        // 最新をロードする
        Cursor cursor = resolver.query(uri, PROJECTION, null, null, null);
        cursor.moveToFirst();
        read(cursor);
        cursor.close();
    }


    @Override
    public void delete(Context context) {
        // Each task of this list goes through MTask.delete, then each repetition with this
        // tasklist_id through MRepetition.delete, and only then the list through the inherited
        // delete, so every child runs its own delete logic rather than a bulk provider delete.
        for (MTask task : MTask.findAll(context, id, true, null)) {
            task.delete(context);
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ThingsToDoUtils.REPETITIONS_URI, MRepetition.PROJECTION,
                "tasklist_id = ?", new String[] { "" + id }, null);
        while (cursor.moveToNext()) {
            new MRepetition(cursor).delete(context);
        }
        cursor.close();
        super.delete(context);
    }


    /**
     * etagを取得します。
     * 
     * @return etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * GoogleTask上のタスクリストIDを取得します。
     * 
     * @return gtaskId GoogleTask上のタスクリストID
     */
    public String getGtaskId() {
        return gtaskId;
    }

    /**
     * GoogleTask上のタスクリストへのリンクを取得します。
     * 
     * @return gtaskLink GoogleTask上のタスクリストへのリンク
     */
    public String getGtaskLink() {
        return gtaskLink;
    }

    /**
     * idを取得します。
     * 
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * タスク件数を取得します。<br>
     * 
     * @return 削除予定を除いた未完了タスク件数
     */
    public int getTaskCount(Context context) {
        Cursor cursor = null;
        // An id of 0 counts tasks across all lists, otherwise only this list's; either way only
        // tasks with status needsAction and not marked 'delete' are counted, and only the cursor's
        // row count is used.
        if (id == 0) {
            // id=0の場合は全一覧タスクを取得する
            cursor = context.getContentResolver().query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION,
                    "sync_action <> 'delete' and status='needsAction'", null, null);
        } else {
            cursor = context.getContentResolver().query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION,
                    "tasklist_id = ? and sync_action <> 'delete' and status='needsAction'", new String[] { "" + id }, null);
        }
        int ret = cursor.getCount();
        cursor.close();

        return ret;
    }

    /**
     * タイトルを取得します。
     * 
     * @return title タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * uriを取得します。
     * 
     * @return uri
     */
    @Override
    public Uri getUri() {
        return ThingsToDoUtils.getTaskListUri(id);
    }

    /**
     * etagをセットします。
     * 
     * @param etag
     *            etag
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * GoogleTask上のタスクリストIDをセットします。
     * 
     * @param gtaskId
     *            GoogleTask上のタスクリストID
     */
    public void setGtaskId(String gtaskId) {
        this.gtaskId = gtaskId;
    }

    /**
     * GoogleTask上のタスクリストへのリンクをセットします。
     * 
     * @param gtaskLink
     *            GoogleTask上のタスクリストへのリンク
     */
    public void setGtaskLink(String gtaskLink) {
        this.gtaskLink = gtaskLink;
    }

    /**
     * idをセットします。
     * 
     * @param id
     *            id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * タイトルをセットします。
     * 
     * @param title
     *            タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }


	/**
	 * アイコンをセットします。
	 * 
     * @param icon
     *            Icon
	 */
	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * アイコンを取得します。
	 * 
     * @return Icon
	 */
	public Icon getIcon() {
		// A null icon, as fromName leaves for unknown or missing names, is shown as BLANK.
		return icon == null ? Icon.BLANK : icon;
	}


    /**
     * 前景色を設定します。
     *
     * @param fgColor 前景色
     */
    public void setFgColor(int fgColor) {
        this.fgColor = fgColor;
    }


    /**
     * 前景色を取得します。
     *
     * @return 前景色 指定がない場合は黒
     */
    public int getFgColor() {
        // 0 counts as unset and is shown as opaque black, so a stored fully transparent black
        // cannot be told apart from no colour.
        return fgColor == 0 ? Color.BLACK : fgColor;
    }


    /**
     * 背景色を設定します。
     *
     * @param bgColor 背景色
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }


    /**
     * 背景色を取得します。
     *
     * @return 背景色 指定がない場合は透明
     */
    public int getBgColor() {
        // Color.TRANSPARENT is 0, meaning no background. Any other value keeps its RGB but gets
        // alpha 150, e.g. opaque red 0xFFFF0000 becomes 0x96FF0000; the stored alpha is dropped,
        // so 0x00FF0000 also comes back translucent red.
        if (bgColor != Color.TRANSPARENT) {
            return Color.argb(150, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        }
        return Color.TRANSPARENT;
    }


    /**
     * 本オブジェクトをContentValuesを用いて更新します。<br>
     * 
     * @param context
     * @param values
     */
    public int update(Context context, ContentValues values) {
        ThingsToDoUtils.log("MTaskList#update: " + values);
        // Writes only the given columns to this list's row and returns the count of rows changed;
        // this object's fields are not refreshed.
        return context.getContentResolver().update(getUri(), values, null, null);
    }
    

    /**
     * Googleから返却されたタスクリストのデータで本オブジェクトを更新します。<br>
     * 更新するのEtag, Title, SelfLinkのみ<br>
     * 
     * @param context
     * @param gTaskList
     */
    public void update(Context context, TaskList gTaskList) {
        // sync_is_scheduled and sync_action are left untouched, so applying Google's copy does not
        // mark the list for another sync; gtask_id, icon and colours are not written, and this
        // object's fields keep their old values.
        ContentValues values = new ContentValues();
        values.put("gtask_link", gTaskList.selfLink);
        values.put("etag", gTaskList.etag);
        values.put("title", gTaskList.title);
        
        update(context, values);
    }

}
