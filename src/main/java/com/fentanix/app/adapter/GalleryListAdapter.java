/*
 * Shows a grid of BasePic cells. Each cell's file path is set as the ImageView tag, and
 * ImgLoader.resize is asked for a 200 by 200 version. A marker view shows only when the row is
 * selected.
 */
package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentanix.app.R;
import com.fentanix.app.bean.BasePic;
import com.fentanix.app.common.ImgLoader;

import java.util.List;

public class GalleryListAdapter extends RowsAdapter<BasePic> {

	private ImgLoader imgLoader = new ImgLoader();

	public GalleryListAdapter(Context context, List<BasePic> rows) {
		super(context, rows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell each time: a picture that loads late must not land on a reused cell.
		View view = inflater.inflate(R.layout.gallery_list_item, parent, false);
		BasePic row = rows.get(position);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		img.setTag(row.file);
		imgLoader.resize(img, 200, 200);
		// The marker follows row.isSelected each time the cell is built, so a notifyDataSetChanged
		// after toggling the flag redraws it.
		view.findViewById(R.id.img_selected).setVisibility(row.isSelected ? View.VISIBLE : View.GONE);
		return view;
	}
}
