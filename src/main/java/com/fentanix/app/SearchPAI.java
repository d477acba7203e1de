/*
 * Shows a paged list of auctions matching the keyword passed in the intent extra "kw". The loading
 * layout is shown first and loadRows fetches one page off the UI thread through searchPaiList. The
 * first successful response swaps in the list layout via initViews, and later pages are appended
 * when the list's load-more callback fires. The fields page and totalPage carry the paging
 * position between requests, and isInit keeps the one-time view setup from repeating.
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

import com.fentanix.app.adapter.AuctionListAdapter;
import com.fentanix.app.bean.BaseAuction;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchPAI extends Activity {

	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	/**
	 * Stays false until the first successful response; it decides whether a failure shows the
	 * retry button or only ends the load-more state.
	 */
	private Boolean isInit = false;
	/**
	 * Written on the background thread and read in onPostExecute; each request overwrites it, and
	 * null marks a failed request.
	 */
	private JSONObject JSON;
	
	private List<BaseAuction> rows;
	private XListView auctionList;
	private AuctionListAdapter adapter;
	/**
	 * Holds the next page to request: after a response it is set from pageinfo and then
	 * incremented, so a reply for page 2 leaves it at 3.
	 */
	private int page;
	private int totalPage;
	
	private String kw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		myApp = (MyApp)getApplication();
		setContentView(R.layout.loading);
		kw = getIntent().getStringExtra("kw");
		page = 1;
		totalPage = 1;
		// Created once here, before initViews, so the adapter wraps the same list that every later
		// page is appended to.
		rows = new ArrayList<BaseAuction>();
		setNav();
		loadRows();
	}
	
	/**
	 * Works on views of the loading layout, so it is only meaningful before initViews has replaced
	 * that layout.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView)findViewById(R.id.loading_tips);
		final Button loadingReload = (Button)findViewById(R.id.loading_reload);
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
		TextView tv = (TextView)findViewById(R.id.nav_text);
		tv.setText("搜索拍品");
		Button leftBtn = (Button)findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * Replacing the content view discards the old nav views, so setNav must run again to set the
	 * title and back button.
	 */
	private void initViews() {
		setContentView(R.layout.search_pai);
		setNav();
		
		auctionList = (XListView)findViewById(R.id.auction_list);
		adapter = new AuctionListAdapter(context, rows);
		auctionList.addFooter();
		auctionList.setAdapter(adapter);
		auctionList.loadMore(new XListView.LoadMore() {
			@Override
			public void doLoadMore() {
				loadRows();
			}
		});
		
		auctionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseAuction row = (BaseAuction)parent.getItemAtPosition(position);
				// Positions that yield no BaseAuction are ignored instead of opening the detail
				// screen.
				if(row!=null) {
					Intent intent = new Intent(context, AuctionShow.class);
					intent.putExtra("actid", row.getActid());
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
				JSON = myApp.getAppApi().searchPaiList(kw,page);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(JSON==null) {
					// Only the first load can show the retry button; a failure after the list is
					// shown leaves load-more on, so scrolling again retries.
					if(!isInit) {
						setReload();
					} else {
						auctionList.endLoadMore(0);
					}
				} else {
					if(!isInit) {
						isInit = true;
						initViews();
					}
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					// Paging comes from the server's reply rather than the local counter, so the
					// next request follows what the server reports.
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();
					// Passes 1 once the page just loaded is the last one and 0 while more remain:
					// page 2 of 3 gives 0, and page 3 of 3 gives 1.
					if(page >= totalPage)
						auctionList.endLoadMore(1);
					else
						auctionList.endLoadMore(0);
					page++;
				}
			}
		}.execute();
	}
	
}
