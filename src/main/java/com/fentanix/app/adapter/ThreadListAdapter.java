/*
 * Shows each BaseThread row with its title, its author, the day it was posted and a stats line of
 * replies and views.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseThread;

import java.util.List;

public class ThreadListAdapter extends RowsAdapter<BaseThread> {

	public ThreadListAdapter(Context context, List<BaseThread> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.thread_list_item, parent, false);
		}
		// The stats line puts replies before views, so 3 replies and 120 views give "回复 3 / 查看
		// 120". The date is unix seconds shown as yyyy-MM-dd.
		BaseThread row = rows.get(position);
		((TextView) convertView.findViewById(R.id.thread_title)).setText(row.getTitle());
		((TextView) convertView.findViewById(R.id.thread_author)).setText(row.getAuthor());
		((TextView) convertView.findViewById(R.id.post_time)).setText(Util.getDate(row.getCreateTimestamp(), "yyyy-MM-dd"));
		((TextView) convertView.findViewById(R.id.thread_stats)).setText("回复 " + row.getReplies() + " / 查看 " + row.getViews());
		return convertView;
	}
}
