package com.fentanix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.adapter.SlideAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pictures, opened from AuctionShow and PostList with the "piclist" extra (picture
 * URLs) and the "position" extra (the picture to start on). Each page is a zoomable XImageView.
 */
public class PicShow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pic_show);
		setNav();

		Intent intent = getIntent();
		int position = intent.getIntExtra("position", 0);
		String[] piclist = intent.getStringArrayExtra("piclist");

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

		List<View> views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		// The adapter loads each page's picture from the URL in its tag.
		for (int i = 0; i < piclist.length; i++) {
			View view = inflater.inflate(R.layout.slide_item_show, null);
			view.setTag(piclist[i]);
			views.add(view);
		}

		SlideAdapter adapter = new SlideAdapter(this, views);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}

	private void setNav() {
		TextView navText = (TextView) findViewById(R.id.nav_text);
		navText.setText("查看图片");

		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PicShow.this.finish();
			}
		});
	}
}
