/*
 * Lists forum threads that match a keyword, one page at a time, and opens a thread's posts on tap.
 * onCreate shows a loading layout and calls loadRows, which fetches the current page in the
 * background. On the first success, initViews swaps in the list layout, and every later load is
 * started by the list's load-more callback. The page, totalPage, rows and isInit fields carry
 * state across loads, and the JSON field hands each response from the background thread to
 * onPostExecute.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.adapter.ThreadListAdapter;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBBS extends Activity {
	private Context context;
	private MyApp myApp;
	private List<BaseThread> rows;
	private ThreadListAdapter adapter;
	private ProgressDialog progressDialog;
	private JSONObject JSON;
	private int page; // 当前页码
	private int totalPage; // 总页数
	private String kw;
	private XListView threadList;
	/**
	 * Becomes true after the first successful response, once the list layout is in place; it
	 * decides whether a failure shows the reload button or only ends load-more.
	 */
	private Boolean isInit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		myApp = (MyApp) getApplication();
		// The loading layout must be current at first, because setReload looks up loading_tips and
		// loading_reload in it.
		setContentView(R.layout.loading);

		kw = this.getIntent().getStringExtra("kw");

		this.page = 1;
		this.totalPage = 1;

		setNav();
		loadRows();
	}

	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);

		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});
	}

	private void setNav() {
		TextView title = (TextView) findViewById(R.id.nav_text);
		title.setText("搜索帖子");
		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViews() {
		// Replacing the content view discards the loading layout's views, so setNav runs again to
		// wire the new title and back button.
		setContentView(R.layout.search_bbs);
		setNav();

		// 设置列表
		threadList = (XListView) findViewById(R.id.thread_list);
		rows = new ArrayList<BaseThread>();
		adapter = new ThreadListAdapter(this, rows);

		// The footer is added before setAdapter is called.
		threadList.addFooter();
		threadList.setAdapter(adapter);
		threadList.loadMore(new XListView.LoadMore() {
			public void doLoadMore() { // 加载更多
				loadRows();
			}
		});
		threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				BaseThread row = (BaseThread) parent.getItemAtPosition(pos);
				if (row != null) {
					Intent intent = new Intent(context, PostList.class);
					intent.putExtra("tid", row.getTid());
					startActivity(intent);
				}
			}
		});
	}

	private void loadRows() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A null result is read as failure in onPostExecute; page is only advanced after a
				// success, so a retry asks for the same page again.
				JSON = myApp.getAppApi().searchThreadList(kw, page);
				return null;
			}

			@Override
			protected void onPostExecute(Void data) {
				if (JSON == null) {
					// A failure before the first success shows the reload button; later failures,
					// during load-more, keep the rows already shown and leave load-more on, so
					// scrolling again retries.
					if (!isInit) {
						setReload();
					} else {
						threadList.endLoadMore(0);
					}
					return;
				}
				if (!isInit) {
					isInit = true;
					initViews();
				}
				JSONArray rowsArray = BaseThread.getArray(JSON, "rows");
				List<BaseThread> addRows = BaseThread
						.decodeList(rowsArray);
				JSONObject jsonPageinfo = BasePageinfo.getObject(JSON, "pageinfo");
				BasePageinfo pageinfo = BasePageinfo.decode(jsonPageinfo);
				// Page and total come from the server's pageinfo rather than the local counter, so
				// the next request follows the page the server reports.
				totalPage = pageinfo.getTotalpage();
				page = pageinfo.getPage();
				rows.addAll(addRows);
				adapter.notifyDataSetChanged();// 更新显示
				// For example, when the server reports page 3 of 3, load-more is ended with 1;
				// when it reports page 2 of 3, it is ended with 0 and page becomes 3 for the next
				// scroll.
				if (page >= totalPage) {
					threadList.endLoadMore(1);
				} else {
					threadList.endLoadMore(0);
				}
				page++;
			}
		}.execute();
	}
}
