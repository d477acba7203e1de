package com.fentanix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.bean.BaseFav;

import java.util.List;

public class FavListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BaseFav> rows;

	public FavListAdapter(Context context, List<BaseFav> rows) {
		this.inflater = LayoutInflater.from(context);
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fav_list_item, parent, false);
		}
		BaseFav row = rows.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(row.getTitle());
		return convertView;
	}
}
