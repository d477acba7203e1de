package com.fentanix.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentanix.app.common.ImgLoader;

import java.util.List;

/**
 * Pages are ImageViews whose tag is the picture URL; the picture is loaded when the page is added.
 */
public class SlideIndexAdapter extends PagerAdapter {

	private List<View> views;
	private ImgLoader imgLoader = new ImgLoader();

	public SlideIndexAdapter(Context context, List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		imgLoader.run((ImageView) view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
