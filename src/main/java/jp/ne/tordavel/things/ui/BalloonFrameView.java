/*
 * Summary-screen tile showing one filter's title and its task count. The count comes from running
 * that filter's query once, in the constructor. The inner frame carries this view as its tag along
 * with the shared click listener, so the listener can call getType on the clicked frame's tag.
 */
package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.TaskFilterType;
import jp.ne.tordavel.things.model.TaskSortType;

/**
 * サマリ画面の吹き出し (フィルタ名とタスク件数)
 */
public class BalloonFrameView extends LinearLayout {
	private TaskFilterType mType;

	public BalloonFrameView(Context context, TaskFilterType type, View.OnClickListener listener) {
		super(context);
		mType = type;
		inflate(context, R.layout.balloon, this);
		((TextView) findViewById(R.id.title)).setText(type.getTitleId());
		// Counted once here; the number is not refreshed if tasks change later.
		int count = MTask.findByFilter(context, type, TaskSortType.NATIVE_ORDER, 0, false).size();
		((TextView) findViewById(R.id.count)).setText(String.valueOf(count));
		View frame = findViewById(R.id.frame);
		frame.setTag(this);
		frame.setOnClickListener(listener);
	}

	public TaskFilterType getType() {
		return mType;
	}
}
