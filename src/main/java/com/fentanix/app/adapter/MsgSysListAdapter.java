/*
 * Lists BaseMsgSys rows by title and creation day. The timestamp is unix seconds, shown as
 * yyyy-MM-dd in the device's time zone.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseMsgSys;

import java.util.List;

public class MsgSysListAdapter extends RowsAdapter<BaseMsgSys> {

	public MsgSysListAdapter(Context context, List<BaseMsgSys> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row shows the new message because both text fields are set again on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.msg_sys_list_item, parent, false);
		}
		BaseMsgSys row = rows.get(position);
		((TextView) convertView.findViewById(R.id.msg_title)).setText(row.getTitle());
		((TextView) convertView.findViewById(R.id.msg_time)).setText(Util.getDate(row.getCreateTimestamp(), "yyyy-MM-dd"));
		return convertView;
	}
}
