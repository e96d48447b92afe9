/*
 * Shows every MTaskList.Icon in a grid and reports the tapped icon to an IconSelectListener, then
 * closes. The grid adapter maps each position directly to the Icon.values() index, so position,
 * item id and enum ordinal all match. onClick reports null instead of an icon.
 */
package jp.ne.tordavel.things.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.model.MTaskList;

public class IconSelectDialog extends Dialog implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private GridView mGallery;
	private IconSelectListener mListener;

	public IconSelectDialog(Context context, IconSelectListener listener) {
		super(context);
		setContentView(R.layout.icon_select_dialog);
		mListener = listener;
		mGallery = (GridView) findViewById(R.id.gallery);
		mGallery.setAdapter(new ImageAdapter());
		mGallery.setOnItemClickListener(this);
		setTitle(R.string.label_select_icon);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// getItemAtPosition returns the adapter's getItem, which is the Icon at this ordinal.
		mListener.onIconSelected((MTaskList.Icon) mGallery.getItemAtPosition(position));
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// Listeners must accept null, which this path sends to mean no icon.
		mListener.onIconSelected(null);
		dismiss();
	}

	public interface IconSelectListener {

		void onIconSelected(MTaskList.Icon icon);
	}

	private class ImageAdapter extends BaseAdapter {

		/**
		 * Read when the adapter is built inside the dialog constructor, after super has set the
		 * context.
		 */
		private float density = getContext().getResources()
				.getDisplayMetrics().density;

		public ImageAdapter() {
		}

		@Override
		public int getCount() {
			return MTaskList.Icon.values().length;
		}

		@Override
		public MTaskList.Icon getItem(int position) {
			return MTaskList.Icon.values()[position];
		}

		@Override
		public long getItemId(int position) {
			// The item id equals the position, which equals the enum ordinal.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is not reused.
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(getItem(position).getDrawableId());
			// Sizes are in dp and converted to pixels; at density 2.0 a cell is 80 px square with
			// 8 px padding.
			int cellSize = (int) (40 * density);
			int pad = (int) (4 * density);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(cellSize, cellSize);
			iv.setLayoutParams(lp);
			iv.setPadding(pad, pad, pad, pad);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			return iv;
		}
	}

}
