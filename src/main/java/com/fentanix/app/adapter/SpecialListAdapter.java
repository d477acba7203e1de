/*
 * Shows each special's spname with a status label. "pre" and "ing" map to their labels the same
 * way as in AuctionListAdapter.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.bean.BaseSpecial;

import java.util.List;

public class SpecialListAdapter extends RowsAdapter<BaseSpecial> {

	public SpecialListAdapter(Context context, List<BaseSpecial> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.special_list_item, parent, false);
		}
		BaseSpecial row = rows.get(position);
		((TextView) convertView.findViewById(R.id.spname)).setText(row.getSpname());
		// Ended is the default, so any other status shows the ended label, including an empty one.
		String status = "已结束";
		if ("pre".equals(row.getStatus())) {
			status = "预展";
		} else if ("ing".equals(row.getStatus())) {
			status = "拍卖中";
		}
		((TextView) convertView.findViewById(R.id.status)).setText(status);
		return convertView;
	}
}
