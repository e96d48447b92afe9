package jp.ne.tordavel.things.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import jp.ne.tordavel.things.model.TaskFilterType;

/** SKELETON */
public class BalloonFrameView extends LinearLayout {
	private TaskFilterType mType;

	public BalloonFrameView(Context context, TaskFilterType type, View.OnClickListener listener) {
		super(context);
		mType = type;
	}

	public TaskFilterType getType() {
		return mType;
	}
}
