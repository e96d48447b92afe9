/*
 * Lists the task screen sort orders, each tied to a string resource for its title.
 */
package jp.ne.tordavel.things.model;

import jp.ne.tordavel.things.R;

/**
 * タスク画面のソートタイプ.
 *
 *
 */
public enum TaskSortType {
    NATIVE_ORDER(R.string.label_sort_native),
    NEW(R.string.label_sort_new),
    OLD(R.string.label_sort_old),
    NEW_DUE(R.string.label_sort_due_desc),
    OLD_DUE(R.string.label_sort_due_asc),
    TITLE(R.string.label_sort_title);

    private int titleId;

    private TaskSortType(int titleId) {
        this.titleId = titleId;
    }

    public int getTitleId() {
        return titleId;
    }

    public static TaskSortType fromName(String name) {
        // Null gives NATIVE_ORDER; other names go to valueOf and throw IllegalArgumentException
        // when unmatched.
        return name == null ? NATIVE_ORDER : TaskSortType.valueOf(name);
    }
}
