/*
 * Shows each forum's name and a counts line built from its thread and post totals.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.bean.BaseForum;

import java.util.List;

public class ForumListAdapter extends RowsAdapter<BaseForum> {

	public ForumListAdapter(Context context, List<BaseForum> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.forum_list_item, parent, false);
		}
		// The counts line is "主题:" plus the thread count, then " 帖子:" plus the post count, so 12
		// threads and 340 posts give "主题:12 帖子:340".
		BaseForum row = rows.get(position);
		((TextView) convertView.findViewById(R.id.forum_name)).setText(row.getName());
		((TextView) convertView.findViewById(R.id.forum_tposts)).setText("主题:" + row.getThreads() + " 帖子:" + row.getPosts());
		return convertView;
	}
}
