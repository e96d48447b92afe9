/*
 * Maps the status strings used by Google Tasks to enum constants and back; UNKNOWN holds an empty
 * string and is the fallback for anything unmatched.
 */
package jp.ne.tordavel.things.model;

import jp.ne.tordavel.things.R;

/**
 * タスクのステータス.
 *
 *
 */
public enum MTaskStatus {

    NEEDS_ACTION(R.string.app_name, "needsAction"),
    COMPLETED(R.string.app_name, "completed"),
    UNKNOWN(R.string.app_name, "");

    private int labelId;

    private String gtaskStatus;

    /**
     * コンストラクタ
     *
     * @param labelId
     * @param gtaskStatus
     */
    MTaskStatus(int labelId, String gtaskStatus) {
        this.labelId = labelId;
        this.gtaskStatus = gtaskStatus;
    }

    /**
     * ローカライズタイトルを取得します。
     *
     * @return ローカライズタイトル
     */
    public int getLabelId() {
        return labelId;
    }

    /**
     * ステータス文字列からMTaskStatusを取得します。
     *
     * @param string ステータス
     * @return MTaskStatus
     */
    static public MTaskStatus fromString(String string) {
        // Exact, case-sensitive match; null or an unmatched string gives UNKNOWN, and an empty
        // string matches UNKNOWN itself.
        for (MTaskStatus status : values()) {
            if (status.gtaskStatus.equals(string)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    /**
     * ステータス文字列を取得します。
     *
     * @return ステータス文字列
     */
    public String getGtaskStatus() {
        return gtaskStatus;
    }
}
