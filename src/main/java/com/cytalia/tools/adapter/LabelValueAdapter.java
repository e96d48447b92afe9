/*
 * A list and spinner adapter over (label, value) pairs that shows only the labels. Entries are
 * appended in order with add. getItem returns the value, and indexOf maps a value back to its
 * position. That lets callers work with values while the view shows text. Each row is inflated
 * from a layout resource, and its label goes into the TextView with id text1.
 */
package com.cytalia.tools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cytalia.tools.R;

import java.util.ArrayList;
import java.util.List;

public class LabelValueAdapter<T> extends BaseAdapter implements SpinnerAdapter {

	public static class LabelValue<T> {
		public String label;

		public T value;

		public LabelValue(String label,T value) {
			this.label = label;
			this.value = value;
		}
	}

	private List<LabelValue<T>> mValues;

	private LayoutInflater mInflater;

	private int mViewResourceId;

	private int mDropDownResourceId;

	/**
	 * Every layout handed to this adapter must contain a TextView with this id, or the label
	 * lookup in createViewFromResource finds nothing.
	 */
	private int mFieldId = android.R.id.text1;

	/**
	 * Sets only the row layout. The drop-down layout id stays at its default of 0.
	 */
	public LabelValueAdapter(Context context,int resource) {
		mValues = new ArrayList<LabelValueAdapter.LabelValue<T>>();
		mInflater = LayoutInflater.from(context);
		mViewResourceId = resource;
	}

	public LabelValueAdapter(Context context,int viewResource,int dropdownResource) {
		mValues = new ArrayList<LabelValueAdapter.LabelValue<T>>();
		mInflater = LayoutInflater.from(context);
		mViewResourceId = viewResource;
		mDropDownResourceId = dropdownResource;
	}

	public static <T> LabelValueAdapter<T> createSpinnerAdapter(Context context) {
		return new LabelValueAdapter<T>(context,
				android.R.layout.simple_spinner_item,
				android.R.layout.simple_spinner_dropdown_item);
	}
	
	public static <T> LabelValueAdapter<T> createListAdapter(Context context) {
		return new LabelValueAdapter<T>(context,
				R.layout.simple_list_item_single_choice);
	}

	public void add(String label,T value) {
		mValues.add(new LabelValue<T>(label,value));
	}

	public int getCount() {
		return mValues.size();
	}

	public T getItem(int position) {
		return mValues.get(position).value;
	}

	/**
	 * The position is used as the id, so ids are only stable while the list is not reordered.
	 */
	public long getItemId(int position) {
		return position;
	}


	@Override public View getView(int position,View convertView,ViewGroup parent) {
		return createViewFromResource(position,convertView,parent,mViewResourceId);
	}

	@Override public View getDropDownView(int position,View convertView,ViewGroup parent) {
		return createViewFromResource(position,convertView,parent,mDropDownResourceId);
	}

	private View createViewFromResource(int position,View convertView,ViewGroup parent, int resource) {
		View view;
		TextView text;

		// A recycled view is reused as is, and only its label text is replaced.
		if (convertView == null) {
			view = mInflater.inflate(resource,parent,false);
		} else {
			view = convertView;
		}

		text = (TextView) view.findViewById(mFieldId);
		text.setText(mValues.get(position).label);
		return view;
	}

	/**
	 * Scans in insertion order and compares with value.equals, so the first matching entry wins.
	 * Returns -1 when no entry matches.
	 */
	public int indexOf(T value) {
		for (int i=0;i<mValues.size();i++) {
			LabelValue<T> lv = mValues.get(i);
			if (value.equals(lv.value)) { return i; }
		}
		return -1;
	}

}
