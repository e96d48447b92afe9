/*
 * A dialog that shows a grid of colour swatches and reports the tapped colour, or a cancel,
 * through ColorPickerListener. The inner adapter computes a fixed palette once. It holds 128 HSV
 * colours plus one row of 8 greys and serves them in reverse order. A tap calls onColorSelected
 * and then dismisses the dialog. Cancelling, for example with back, calls onColorSelectCanceled
 * instead.
 */
package com.cytalia.tools.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.cytalia.tools.R;

public class ColorPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
	private GridView mGrid;
	private ColorPickerListener mListener;
	private Adapter mAdapter;
	
	public ColorPickerDialog(Context context, String title,ColorPickerListener listener) {
		super(context);
		setContentView(R.layout.color_picker);
		setTitle(title);
		mAdapter = new Adapter();
		mGrid = (GridView)findViewById(R.id.grid);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		mListener = listener;
		// Only a cancel triggers this listener. The dismiss after a selection does not, so exactly
		// one callback runs per pick.
		setOnCancelListener(new OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				mListener.onColorSelectCanceled();
			}
		});
	}

	@Override public void onItemClick(AdapterView<?> adapter, View view, int pos,long id) {
		mListener.onColorSelected(mAdapter.getItem(pos));
		dismiss();
	}

	public static interface ColorPickerListener {
		public void onColorSelected(int color);
		public void onColorSelectCanceled();
	}
	
	private class Adapter extends BaseAdapter {
		/**
		 * 8 hues by 4 saturations by 4 values gives 128 colours. The extra grey row makes 136
		 * cells in all.
		 */
		private static final int MAX_H = 8;
		private static final int MAX_S = 4;
		private static final int MAX_V = 4;
		private int mColors[];
		private float mDensity;
		
		public Adapter() {
			mDensity = getContext().getResources().getDisplayMetrics().density;
			mColors = new int[MAX_H * MAX_S * MAX_V + MAX_H];
			float hsv[]  = {0,0,0};
			int cnt = 0;
			for (int v=0;v<MAX_V;v++) {
				for (int s=0;s<MAX_S;s++) {
					for (int h=0;h<MAX_H;h++) {
						// Hues run 45, 90 and so on up to 360, which wraps to the same red as 0.
						hsv[0] = 45f * (h+1f);
						// Saturation and value each take 0.25, 0.5, 0.75 and 1.0, so no coloured
						// swatch is fully dark or fully grey.
						hsv[1] = 0.25f * (s+1f);
						hsv[2] = 0.25f * (v+1f);
						int color = Color.HSVToColor(hsv);
						mColors[cnt] = color;
						cnt ++;
					}
				}
			}
			// last row: grey scale from black to white
			for (int i=0;i<MAX_H;i++) {
				hsv[0] = 0f;
				hsv[1] = 0f;
				// Steps of 1/7 give greys from 0 at i=0 to 1.0 at i=7, that is black to white.
				hsv[2] = 1f/(MAX_H-1f) * i;
				mColors[mColors.length - MAX_H + i] = Color.HSVToColor(hsv);
			}
		}
		
		@Override public int getCount() {
			return mColors.length;
		}

		@Override public Integer getItem(int position) {
			// Reads the array backwards: position 0 is the last grey (white), and the fully
			// saturated, brightest hues follow the grey row.
			return mColors[mColors.length - position - 1];
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position,View convertView,ViewGroup parent) {
			ImageView iv = new ImageView(getContext());
			// Sizes are in dp, scaled by screen density. At density 2.0 a cell is 64 pixels
			// square.
			final int cellSize = (int)(32 * mDensity);
			final int padding  = (int)( 4 * mDensity);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(cellSize,cellSize);
			iv.setBackgroundColor(getItem(position));
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout frame = new FrameLayout(getContext());
			frame.addView(iv);
			frame.setPadding(1, 1, 1, 1);
			return frame;
		}
	}
}
