/*
 * Keeps each widget's settings in its own private SharedPreferences file named after the widget
 * id, e.g. widget 7 uses "widget_7". getData reads the five values with defaults, saveData writes
 * all of them back, and delete empties the file and removes it from disk.
 */
package jp.ne.tordavel.things.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;

/**
 * 各ウィジェット設定.<br>
 * 
 *
 */
public class WidgetPreference {

    /** @return widgetIdと紐づく名称を返却します。 */
    public static String getPrefName(int widgetId) {
        return "widget_" + widgetId;
    }

    /**
     * (Widget)設定値を保持します。
     *
     *
     */
    static public class Data {
        public long taskListId;
        public TaskFilterType filter;
        public TaskSortType sort;
        public boolean showTitleBar;
        public String title;
    }

    /**
     * 指定されたwidgetIdの設定値を取得します。<br>
     * 
     * @param context
     * @param widgetId
     * @return Data
     */
    static public Data getData(Context context, int widgetId) {
        Data data = new Data();
        SharedPreferences pref = context.getSharedPreferences(getPrefName(widgetId), Context.MODE_PRIVATE);
        // Defaults apply to a widget never saved: list id 0, which MTaskList.getTaskCount treats
        // as all lists, filter ALL, sort NATIVE_ORDER, title bar shown and an empty title. Stored
        // filter and sort names go straight to valueOf, so a name matching no constant throws.
        data.taskListId = pref.getLong("taskListId", 0);
        data.filter = TaskFilterType.valueOf(pref.getString("filter", TaskFilterType.ALL.name()));
        data.sort = TaskSortType.valueOf(pref.getString("sort", TaskSortType.NATIVE_ORDER.name()));
        data.showTitleBar = pref.getBoolean("showTitleBar", true);
        data.title = pref.getString("title", "");
        return data;
    }

    /**
     * dataでsharedPreferenceを更新します。<br>
     * 
     * @param context
     * @param widgetId
     * @param data
     */
    static public void saveData(Context context, int widgetId, Data data) {
        SharedPreferences pref = context.getSharedPreferences(getPrefName(widgetId), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("taskListId", data.taskListId);
        // filter and sort must be non-null, since their names are stored; commit writes
        // synchronously before returning.
        edit.putString("filter", data.filter.name());
        edit.putString("sort", data.sort.name());
        edit.putBoolean("showTitleBar", data.showTitleBar);
        edit.putString("title", data.title);
        edit.commit();
    }

    /**
     * 指定されたwidgetIdのSharedPreferencesを削除します。<br>
     * 
     * @param context
     * @param widgetId
     */
    static public void delete(Context context, int widgetId) {

        context.getSharedPreferences(getPrefName(widgetId), Context.MODE_PRIVATE).edit().clear().commit();
        // After the values are cleared, the backing XML file is removed by a path built from the
        // parent of the files directory plus shared_prefs, so no empty file is left for the
        // widget.
        File file = new File(context.getFilesDir().getParent(), "shared_prefs/" + getPrefName(widgetId) + ".xml");
        ThingsToDoUtils.log("DELETE: " + file);
        file.delete();
    }
}
