/*
 * Shows the bid log for one auction, picked by the "actid" intent extra, as a paged list that
 * grows by one page per request. It starts on the loading layout. The first successful loadRows
 * installs the list layout through initViews and wires load-more back to loadRows, while a failure
 * before that shows a retry button. The background task stores its reply in the shared JSON field,
 * which onPostExecute then reads.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.adapter.AuctionLogListAdapter;
import com.fentanix.app.bean.BaseAuctionLog;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuctionLog extends Activity {

	private AuctionLogListAdapter adapter;
	private List<BaseAuctionLog> rows;
	private XListView auctionLogList;
	private JSONObject JSON;
	private int page;
	private int totalPage;
	private Context context;
	private MyApp myApp;
	private int actid;
	private Boolean isInit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		myApp = (MyApp)getApplication();
		setContentView(R.layout.loading);

		// Falls back to 0 when the extra is missing.
		actid = getIntent().getIntExtra("actid", 0);
		
		page = 1;
		rows = new ArrayList<BaseAuctionLog>();

		setNav();

		loadRows();
	}
	
	private void setReload(){
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});
	}
	
	private void setNav() {
		TextView navText = (TextView) findViewById(R.id.nav_text);
		navText.setText("出价记录");
		Button navLeftBtn = (Button) findViewById(R.id.nav_left_btn);
		navLeftBtn.setVisibility(View.VISIBLE);
		navLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * The isInit guard lets every successful load call this while the layout is set up only the
	 * first time.
	 */
	private void initViews() {
		if(!isInit){
			isInit = true;
			
			setContentView(R.layout.auction_log_list);
			
			setNav();
			
			auctionLogList = (XListView) findViewById(R.id.auction_log_list);
			adapter = new AuctionLogListAdapter(this.context, rows);
			auctionLogList.addFooter();
			auctionLogList.setAdapter(adapter);

			auctionLogList.loadMore(new XListView.LoadMore() {
				@Override
				public void doLoadMore() {
					loadRows();
				}
			});
		}
	}

	private void loadRows() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Reads page when the task runs, not when execute was called.
				JSON = myApp.getAppApi().getAuctionLogs(actid, page);
				return null;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Void result) {
				
				if (JSON == null) {
					if (!isInit) {
						setReload();	
					} else {
						auctionLogList.endLoadMore(0);
					}
				} else {
					initViews();

					List<BaseAuctionLog> addRows = BaseAuctionLog.decodeList(BaseAuctionLog.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();

					rows.addAll(addRows);
					adapter.notifyDataSetChanged();

					// Example: page 3 of 3 closes load-more with endLoadMore(1); page 1 of 3 keeps
					// it open and page becomes 2.
					if (page >= totalPage) {
						auctionLogList.endLoadMore(1);
					} else {
						auctionLogList.endLoadMore(0);
					}

					page++;
				}

			}
		}.execute();
	}
}
