/*
 * Lists system messages page by page in an XListView, with pull-to-refresh and load-more. loadRows
 * fetches the page stored in `page`, appends its rows, updates the page counters from the server's
 * "pageinfo", and tells the list whether more pages remain. refreshRows fetches page 1 into its
 * own result and puts only rows with unseen ids at the front. The first successful loadRows
 * replaces the loading layout with the list; a failure before that shows a retry button. Tapping a
 * row opens MsgSysShow with that row's id.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.adapter.MsgSysListAdapter;
import com.fentanix.app.bean.BaseMsgSys;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统消息
 */
public class MsgSysList extends Activity {

	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	/**
	 * The next page to request. After each successful load it becomes the server's current page
	 * plus one.
	 */
	private int page;
	private int totalPage;
	/**
	 * The adapter shares this same list instance. Both loaders change it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<BaseMsgSys> rows;
	private JSONObject JSON;
	private XListView msgSysList;
	private MsgSysListAdapter adapter;
	private Boolean isInit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        myApp = (MyApp) this.getApplication();
        setContentView(R.layout.loading);
        
        page = 1;
        totalPage = 1;
        rows = new ArrayList<BaseMsgSys>();	// 行数据
        // Called on the loading layout. initViews calls it again after setContentView replaces the
        // views.
        setNav();
        loadRows();
	}


	// 重新加载按钮
	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
        final Button loadingReload = (Button) findViewById(R.id.loading_reload);
        loadingReload.setVisibility(View.VISIBLE);
        loadingTips.setText("加载失败");
        loadingReload.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});		
	}

	
	/* 绘制顶部导航条 */
	private void setNav() {
		TextView navText = (TextView) findViewById(R.id.nav_text);
		navText.setText("系统消息");
		Button navLeftBtn = (Button) findViewById(R.id.nav_left_btn);
		navLeftBtn.setVisibility(View.VISIBLE);
		navLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	
	/* 初始化页面组件元素 */
	private void initViews() {
		setContentView(R.layout.msg_sys_list);
		setNav();
		/* 消息列表 */
		msgSysList = (XListView) findViewById(R.id.msg_sys_list);
		// The adapter gets the shared rows list, not a copy, so later additions appear once
		// notified.
		adapter = new MsgSysListAdapter(context, rows);
		msgSysList.addHeader();
		msgSysList.addFooter();
		msgSysList.setAdapter(adapter);
		// 刷新、加载更多
		msgSysList.refresh(new XListView.Refresh() {
			public void doRefresh() {
				refreshRows();
			}
		});
		msgSysList.loadMore(new XListView.LoadMore() {
            @Override
            public void doLoadMore() {
                // Load-more reuses loadRows, which requests whatever page the field currently
                // holds.
                loadRows(); 
            }
        });
		// 单项
		msgSysList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition may return no row for some positions; such taps are ignored.
				BaseMsgSys row = (BaseMsgSys) parent.getItemAtPosition(position);
				if (row != null) {
					Intent intent = new Intent(context, MsgSysShow.class);
					intent.putExtra("id", row.getId());
					startActivity(intent);
				}
			}
		});
	}

	/* 加载内容 */
	private void loadRows() {
		AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Integer... params) {
            	// Writes the shared field. refreshRows returns its own result instead, so the two
            	// do not collide.
            	JSON = myApp.getAppApi().getMsgSysList(params[0]);
                return null;
            }
            @Override
            protected void onPreExecute() {}
            @Override
            protected void onPostExecute(Void result) {
        		// 加载失败
        		if (JSON == null) {
        			// 如果未初始化，显示可刷新
        			if (!isInit) {
        				setReload();
        			} else {
        				// Before init there is no list; after init, mode 0 keeps load-more
        				// enabled. page was not advanced, so the next scroll retries the same
        				// page.
        				msgSysList.endLoadMore(0);	// 可再次滚动重试
        			}
        			
        		} else {
        			if (!isInit) {
        				isInit = true;
        				initViews();
        			}
        			List<BaseMsgSys> addRows = BaseMsgSys.decodeList(BaseMsgSys.getArray(JSON,"rows"));	// 行数据
        			BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON,"pageinfo"));
        			// Example: the server returns page 2 of 3. Since 2 < 3, the list gets
        			// endLoadMore(0) and page becomes 3. The next load returns page 3 of 3, so it
        			// gets endLoadMore(1) and page becomes 4.
        			totalPage = pageinfo.getTotalpage();	// 总页数
        			page = pageinfo.getPage();				// 当前页数
        			// Each page is appended at the end, after any rows that refresh added at the
        			// front.
        			rows.addAll(addRows);
        			adapter.notifyDataSetChanged();
        			// 执行加载更多回调
        			if (page >= totalPage) {
        				msgSysList.endLoadMore(1);	// 无更多数据
        			} else {
        				msgSysList.endLoadMore(0);
        			}
        			page += 1;	// 页数+1
        		}
            }
		};
		// 开始执行
        task.execute(page);
	}
	

	/* 下拉刷新 */
	private void refreshRows() {
		AsyncTask<Integer, Integer, JSONObject> task = new AsyncTask<Integer, Integer, JSONObject>() {
            @SuppressWarnings("deprecation")
            @Override
            protected JSONObject doInBackground(Integer... params) {
            	// Returning the result keeps it out of the shared JSON field, so a load-more
            	// running at the same time keeps its own response.
            	return myApp.getAppApi().getMsgSysList(params[0]);	// 刷新读自己的结果，加载更多可同时进行
            }
            @Override
            protected void onPreExecute() {}
            @Override
            protected void onPostExecute(JSONObject JSON) {
        		// 内容正确才执行刷新
        		if (JSON != null) {
        			// 对重复数据判断，刷新时只取最新数据添加
        			List<BaseMsgSys> addRows = BaseMsgSys.decodeList(BaseMsgSys.getArray(JSON,"rows"));	// 行数据
        			List<BaseMsgSys> newRows = new ArrayList<BaseMsgSys>();
        			// Compares ids one by one against every existing row. Example: existing ids
        			// [5,4,3] and page 1 ids [7,6,5,4] give newRows [7,6], and rows become
        			// [7,6,5,4,3].
        			for (int i=0; i<addRows.size(); i++) {
        				boolean isNew = true;
            			BaseMsgSys addRow = addRows.get(i);
        				for (int j=0; j<rows.size(); j++) {
        					if (addRow.getId() == rows.get(j).getId()) {
        						isNew = false;
        						break;
        					}
        				}
        				if (isNew) {
        					newRows.add(addRow);	// 新数据
        				}
        			}
        			// 数组中有新数据
        			if (newRows.size() > 0) {
        				// Inserting at index 0 keeps the server's order for the new rows and puts
        				// them above the existing ones.
        				rows.addAll(0, newRows);
        				adapter.notifyDataSetChanged();
        			}
        		}
        		// Called even when the response is null, so the refresh indicator always stops.
        		msgSysList.endRefresh();
            }
		};
		// 开始执行
        task.execute(1);	// 第一页
	}

	
}
