package com.fentanix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: keeps the caller's own list, which the screens add to and clear
 * before notifyDataSetChanged, and answers its rows as the items.
 */
public abstract class RowsAdapter<T> extends BaseAdapter {

	protected LayoutInflater inflater;
	protected List<T> rows;

	public RowsAdapter(Context context, List<T> rows) {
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
}
