/*
 * Lists the child forums of the forum id passed in the intent. The screen starts on the loading
 * layout, and getForumList runs in the background into the JSON field. A null response shows a
 * retry button. Otherwise the screen swaps to the forum_list layout and fills the list. Tapping a
 * row opens ThreadList with that forum's name and fid.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fentanix.app.adapter.ForumListAdapter;
import com.fentanix.app.bean.BaseForum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForumList extends Activity {

	private Context context;
	private MyApp myApp;
	private JSONObject JSON;

	private int fid;
	/**
	 * Screen title from the intent. The extra must be present, because setNav calls equals on it;
	 * an empty value falls back to the default title.
	 */
	private String navName;

	private ListView forumList;
	private ForumListAdapter adapter;
	/**
	 * The same list instance is handed to the adapter and indexed by the click handler, so it is
	 * changed in place and never replaced.
	 */
	private List<BaseForum> forums;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		myApp = ((MyApp) getApplication());

		setContentView(R.layout.loading);

		Intent intent = getIntent();
		fid = intent.getIntExtra("fid", 0);
		navName = intent.getStringExtra("navName");
		
		setNav();
		loadForums();
	}

	/**
	 * Only valid while the loading layout is shown; retry resets the tips and calls loadForums
	 * again.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);

		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");

		loadingReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");

				loadForums();
			}
		});
	}

	private void setNav() {
		TextView tv = (TextView) findViewById(R.id.nav_text);
		tv.setText(navName.equals("") ? "版块列表" : navName);

		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ForumList.this.finish();
			}
		});
	}

	private void initViews() {
		// Each successful load inflates a new layout with a fresh list and adapter, so earlier
		// rows are discarded; setNav then rebinds the new nav bar.
		setContentView(R.layout.forum_list);
		setNav();

		forumList = (ListView) findViewById(R.id.forum_list);
		forums = new ArrayList<BaseForum>();

		adapter = new ForumListAdapter(context, forums);
		forumList.setAdapter(adapter);
		forumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The position maps straight into forums because the adapter shows that same list.
				BaseForum forum = forums.get(position);
				Intent intent = new Intent(context, ThreadList.class);
				intent.putExtra("navName", forum.getName());
				intent.putExtra("fid", forum.getFid());
				ForumList.this.startActivity(intent);
			}
		});
	}

	private void loadForums() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				JSON = myApp.getAppApi().getForumList(fid);
				return null;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Void result) {
				if (JSON == null) {
					setReload();
				} else {
					initViews();

					List<BaseForum> addRows = BaseForum.decodeList(BaseForum
							.getArray(JSON, "forums"));

					// The list is refilled in place and the adapter is then notified, so the
					// ListView redraws from the shared list.
					forums.clear();
					forums.addAll(addRows);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

}
