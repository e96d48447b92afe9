/*
 * Reads and writes the app's default SharedPreferences through typed accessors for fixed keys, and
 * compares the stored version code with the installed one to classify this start. It also finds
 * which of three listed packages is installed. Every write goes through edit() and commit(), so
 * the value is stored before the call returns. startupCheck must run before getStartupType, which
 * otherwise reports NORMAL.
 */
package jp.ne.tordavel.things.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.TaskSortType;

/**
 * アプリの設定値 (SettingsActivity の画面が書く SharedPreferences)
 */
public class AppSettings {
	/**
	 * Tried in this order by getCalendarPadPackage, so the earliest installed entry wins.
	 */
	private static final String[] CALENDAR_PAD_PACKAGES = {
		"jp.ne.tordavel.calpadpro", "jp.ne.tordavel.calpad", "jp.ne.tordavel.calpaddev" };

	/** 起動の種類 */
	public enum StartupType {
		NORMAL, UPGRADE, FIRST_TIME
	}

	/** 起動時に出す画面 */
	public enum DefaultScreenType {
		SUMMARY(R.string.label_summary),
		ALL_TASKLISTS(R.string.label_tasklists),
		ALL_TASKS(R.string.label_all_tasks);

		private int labelId;

		private DefaultScreenType(int labelId) {
			this.labelId = labelId;
		}

		public int getLabelId() {
			return labelId;
		}
	}

	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * Set only by startupCheck and kept per instance, so a newly created AppSettings reports
	 * NORMAL until its own check runs.
	 */
	private StartupType mStartupType = StartupType.NORMAL;

	public AppSettings(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// Each call takes a fresh Editor and commits synchronously.
		edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public SharedPreferences.Editor edit() {
		return mPrefs.edit();
	}

	public String getGtaskToken() {
		return getString("gtask_token", null);
	}

	public void putGtaskToken(String token) {
		putString("gtask_token", token);
	}

	/** 同期の間隔 (分) */
	public int getSyncInterval() {
		// The value is stored as a string, hence parseInt: an absent key gives 60, and a
		// non-numeric stored value throws NumberFormatException.
		return Integer.parseInt(getString("sync_interval", "60"));
	}

	public TaskSortType getSortType() {
		return TaskSortType.fromName(getString("sort_type", null));
	}

	public void saveSortType(TaskSortType type) {
		putString("sort_type", type.name());
	}

	/**
	 * 保存したバージョンとインストールされたバージョンを比べて、起動の種類を決める
	 */
	public void startupCheck() {
		int installed;
		try {
			// Looks up the app's own package; if that lookup ever fails, it surfaces as an
			// unchecked RuntimeException.
			installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// 0 means no version was ever stored. For example, stored 5 and installed 7 gives UPGRADE,
		// 7 and 7 gives NORMAL, and 9 and 7 (a downgrade) also gives NORMAL.
		int stored = mPrefs.getInt("app_version", 0);
		if (stored == 0) {
			mStartupType = StartupType.FIRST_TIME;
		} else if (stored < installed) {
			mStartupType = StartupType.UPGRADE;
		} else {
			mStartupType = StartupType.NORMAL;
		}
		// Written after the comparison, so a second check in the same install reports NORMAL.
		edit().putInt("app_version", installed).commit();
	}

	public StartupType getStartupType() {
		return mStartupType;
	}

	public DefaultScreenType getDefaultScreenType() {
		// An absent key gives SUMMARY, but a stored name that matches no constant makes valueOf
		// throw IllegalArgumentException.
		return DefaultScreenType.valueOf(getString("default_screen", DefaultScreenType.SUMMARY.name()));
	}

	/**
	 * インストールされている CalPad のパッケージ名。なければ null
	 */
	public String getCalendarPadPackage() {
		PackageManager pm = mContext.getPackageManager();
		for (String pkg : CALENDAR_PAD_PACKAGES) {
			try {
				// A missing package throws NameNotFoundException, which is the signal to try the
				// next name.
				pm.getPackageInfo(pkg, 0);
				return pkg;
			} catch (PackageManager.NameNotFoundException e) {
				// 次へ
			}
		}
		// Reached only when none of the listed packages is installed.
		return null;
	}
}
