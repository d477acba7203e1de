package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentanix.app.R;
import com.fentanix.app.common.ImgLoader;

import java.util.List;

/**
 * Picked picture paths (view type 0) followed by one "add" cell (view type 1). The add cell is
 * the empty entry appended here to the caller's list, which therefore always ends with it.
 */
public class PicPickerAdapter extends RowsAdapter<String> {

	private ImgLoader imgLoader = new ImgLoader();

	public PicPickerAdapter(Context context, List<String> rows) {
		super(context, rows);
		this.rows.add("");
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == rows.size() - 1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			return inflater.inflate(R.layout.pic_picker_list_item_pick, parent, false);
		}
		// A new cell each time: a picture that loads late must not land on a reused cell.
		View view = inflater.inflate(R.layout.pic_picker_list_item, parent, false);
		ImageView pic = (ImageView) view.findViewById(R.id.pic_list_item);
		pic.setTag(rows.get(position));
		imgLoader.resize(pic, 200, 200);
		return view;
	}
}
