package com.fentanix.app.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * The home carousel's pages: the same paging as SlideAdapter.
 */
public class SlideIndexAdapter extends SlideAdapter {

	public SlideIndexAdapter(Context context, List<View> views) {
		super(context, views);
	}
}
