/*
 * Shows one order per row. The row holds the items text, the order number after a "订单号:" prefix,
 * the creation day, the status text exactly as the server gives it, and the amount turned from fen
 * into yuan text.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseOrder;

import java.util.List;

public class OrderListAdapter extends RowsAdapter<BaseOrder> {

	public OrderListAdapter(Context context, List<BaseOrder> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_list_item, parent, false);
		}
		// Unlike the auction adapters, the status is not mapped to a label, so whatever text
		// arrives is shown as it is. An amount of 2599 fen shows as "25.99".
		BaseOrder row = rows.get(position);
		((TextView) convertView.findViewById(R.id.order_items)).setText(row.getItems());
		((TextView) convertView.findViewById(R.id.order_orderid)).setText("订单号:" + row.getOrderid());
		((TextView) convertView.findViewById(R.id.order_time)).setText(Util.getDate(row.getCreateTimestamp(), "yyyy-MM-dd"));
		((TextView) convertView.findViewById(R.id.order_status)).setText(row.getStatus());
		((TextView) convertView.findViewById(R.id.order_amount)).setText(Util.getRMB(row.getAmount()));
		return convertView;
	}
}
