/*
 * Fills one auction list row per BaseAuction. The first picture URL becomes the cover's tag and is
 * handed to ImgLoader. Title, seller, a status label and the current price are then written into
 * the views; the price is held in fen and shown as yuan by Util.getRMB, so 1100 becomes "11.00".
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentanix.app.R;
import com.fentanix.app.Util;
import com.fentanix.app.bean.BaseAuction;
import com.fentanix.app.common.ImgLoader;

import java.util.List;

public class AuctionListAdapter extends RowsAdapter<BaseAuction> {

	private ImgLoader imgLoader = new ImgLoader();

	public AuctionListAdapter(Context context, List<BaseAuction> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time: a cover that loads late must not land on a reused row.
		View view = inflater.inflate(R.layout.auction_list_item, parent, false);
		BaseAuction row = rows.get(position);
		ImageView coverpic = (ImageView) view.findViewById(R.id.coverpic);
		String[] piclist = row.getPiclist();
		// An auction with an empty piclist starts no load and keeps the layout's own cover image.
		if (piclist != null && piclist.length > 0) {
			coverpic.setTag(piclist[0]);
			imgLoader.run(coverpic);
		}
		((TextView) view.findViewById(R.id.auction_title)).setText(row.getTitle());
		((TextView) view.findViewById(R.id.auction_username)).setText(row.getUsername());
		// The ended label is the default, so any status other than "pre" or "ing" shows as ended,
		// including the "" that an absent key decodes to.
		String status = "已结束";
		if ("pre".equals(row.get__status__())) {
			status = "预展";
		} else if ("ing".equals(row.get__status__())) {
			status = "拍卖中";
		}
		((TextView) view.findViewById(R.id.show_status)).setText(status);
		((TextView) view.findViewById(R.id.auction_price)).setText(Util.getRMB(row.getAuctionPrice()));
		return view;
	}
}
