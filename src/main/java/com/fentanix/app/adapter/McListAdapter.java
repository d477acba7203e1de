/*
 * Shows one BaseMc row per list item: its last title, its rusername value, and getLastTimestamp,
 * which is unix seconds shown as year, month and day only.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseMc;

import java.util.List;

public class McListAdapter extends RowsAdapter<BaseMc> {

	public McListAdapter(Context context, List<BaseMc> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row needs no clearing, because all three text fields are set again on each
		// call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mc_list_item, parent, false);
		}
		BaseMc row = rows.get(position);
		((TextView) convertView.findViewById(R.id.mc_last_title)).setText(row.getLastTitle());
		((TextView) convertView.findViewById(R.id.mc_rusername)).setText(row.getRusername());
		((TextView) convertView.findViewById(R.id.mc_time)).setText(Util.getDate(row.getLastTimestamp(), "yyyy-MM-dd"));
		return convertView;
	}
}
