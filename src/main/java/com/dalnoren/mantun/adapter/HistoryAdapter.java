/*
 * Drop-down adapter whose rows are TextViews built in code rather than inflated, so any recycled
 * convertView can be cast straight back to TextView.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalnoren.mantun.data.Global;

import java.util.ArrayList;

/**
 * Drop-down of earlier inputs (names or phones). The filter keeps every entry whatever is typed,
 * so the whole history shows.
 */
public class HistoryAdapter extends BaseAdapter implements Filterable {
	ArrayList<String> mList = new ArrayList<String>();
	Context mContext;

	public HistoryAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(ArrayList<String> list) {
		// The list is stored by reference with no redraw; call notifyDataSetChanged after
		// replacing it.
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * The entry itself: AutoCompleteTextView puts it into the field when picked.
	 */
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			// 10dp is turned into device pixels, e.g. 10 × 1.5 + 0.5 = 15.5, which truncates to 15
			// px at density 1.5.
			int padding = Global.dipTopx(mContext, 10);
			tv.setPadding(padding, padding, padding, padding);
			tv.setTextColor(Color.parseColor("#333333"));
			tv.setTextSize(15);
		}
		tv.setText(mList.get(position));
		return tv;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The constraint is ignored and the live list itself is returned; publishResults
				// only tells the view that the data changed.
				results.values = mList;
				results.count = mList.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}
}
