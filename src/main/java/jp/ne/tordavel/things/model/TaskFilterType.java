/*
 * Lists the task screen filters, each tied to a string resource for its title.
 */
package jp.ne.tordavel.things.model;

import jp.ne.tordavel.things.R;

/**
 * タスク画面の表示フィルタ.
 *
 *
 */
public enum TaskFilterType {
    TODAY(R.string.label_today),
    NEXT(R.string.label_next),
    PENDING(R.string.label_pending),
    SCHEDULED(R.string.label_scheduled),
    OVERDUE(R.string.label_overdue),
    COMPLETED(R.string.label_completed_tasks),
    ALL(R.string.label_all);

    int titleId;

    private TaskFilterType(int titleId) {
        this.titleId = titleId;
    }

    public int getTitleId() {
        return titleId;
    }

    public static TaskFilterType fromName(String name) {
        // Null gives ALL; any other name goes to valueOf, which throws IllegalArgumentException
        // when no constant has that name.
        return name == null ? ALL : TaskFilterType.valueOf(name);
    }
}
