/*
 * Lists the user's favourites by title only; the favourite's type and id are not shown in the row.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.bean.BaseFav;

import java.util.List;

public class FavListAdapter extends RowsAdapter<BaseFav> {

	public FavListAdapter(Context context, List<BaseFav> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, since the title, its only field, is set again on
		// every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fav_list_item, parent, false);
		}
		BaseFav row = rows.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(row.getTitle());
		return convertView;
	}
}
