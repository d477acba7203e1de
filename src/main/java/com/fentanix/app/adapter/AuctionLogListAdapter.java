/*
 * Shows one bid per row from BaseAuctionLog rows: the bidder, the bid turned from fen into yuan
 * text, and the bid time down to the second in the device's time zone.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseAuctionLog;

import java.util.List;

public class AuctionLogListAdapter extends RowsAdapter<BaseAuctionLog> {

	public AuctionLogListAdapter(Context context, List<BaseAuctionLog> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row offered as convertView is reused, which is fine because all three fields are
		// rewritten below and no value from the earlier bid stays visible.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.auction_log_list_item, parent, false);
		}
		BaseAuctionLog row = rows.get(position);
		((TextView) convertView.findViewById(R.id.auction_log_username)).setText(row.getUsername());
		((TextView) convertView.findViewById(R.id.auction_log_price)).setText(Util.getRMB(row.getPrice()));
		((TextView) convertView.findViewById(R.id.auction_log_timestamp)).setText(Util.getDate(row.getCreateTimestamp(), "yyyy-MM-dd HH:mm:ss"));
		return convertView;
	}
}
