/*
 * Shows the auctions of one special, identified by the "spid" extra, together with a horizontal
 * row of type filter buttons, pull-to-refresh and load-more. Three background tasks all call
 * getSpecialShow(spid, typeid, page). loadRows appends the next page. refreshRows fetches page 1
 * and puts any rows whose actid is not yet listed at the top. topClick switches the filter and
 * replaces the list. They share rows, page, totalPage and typeid, and after a successful load page
 * points at the next page to request.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentanix.app.adapter.AuctionListAdapter;
import com.fentanix.app.bean.BaseAuction;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BaseType;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpecialShow extends Activity {

	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	/**
	 * Set by the first successful load so that initViews runs once and later failures only end the
	 * load-more state.
	 */
	private Boolean isInit = false;
	/**
	 * Makes the type buttons build once, from the first response.
	 */
	private Boolean isInitTop = false;
	private JSONObject JSON;
	
	private List<BaseAuction> rows;
	private XListView auctionList;
	private AuctionListAdapter adapter;
	private int page;
	private int totalPage;
	
	/**
	 * Defaults to 0 when the intent has no "spid" extra.
	 */
	private int spid;
	private String navName;
	/**
	 * Starts at 0, which matches the index of the first type button that initTop highlights.
	 */
	private int typeid;
	private HorizontalScrollView topScrollView;
	private LinearLayout topScrollBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		myApp = (MyApp)getApplication();
		setContentView(R.layout.loading);
		spid = getIntent().getIntExtra("spid", 0);
		navName = getIntent().getStringExtra("navName");
		setNav();
		loadRows();
	}
	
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
		// An empty name falls back to the default title.
		tv.setText(navName.equals("") ? "专场拍品" : navName);
		Button leftBtn = (Button)findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initViews() {
		setContentView(R.layout.auction_list);
		setNav();
		LinearLayout box = (LinearLayout)findViewById(R.id.auction_status_box);
		box.setVisibility(View.GONE);
		
		rows = new ArrayList<BaseAuction>();
		auctionList = (XListView)findViewById(R.id.auction_list);
		adapter = new AuctionListAdapter(context, rows);
		// The header serves the refresh callback and the footer serves load-more.
		auctionList.addHeader();
		auctionList.addFooter();
		auctionList.setAdapter(adapter);
		auctionList.refresh(new XListView.Refresh() {
			@Override
			public void doRefresh() {
				refreshRows();
			}
		});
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
				if(row!=null) {
					Intent intent = new Intent(context, AuctionShow.class);
					intent.putExtra("actid", row.getActid());
					startActivity(intent);
				}
			}
		});
		
		// These are looked up after the content swap; initTop uses them, which is why initViews
		// must run before initTop in onPostExecute.
		topScrollView = (HorizontalScrollView)findViewById(R.id.top_scroll_view);
		topScrollBox = (LinearLayout)findViewById(R.id.top_scroll_box);
	}
	
	@SuppressWarnings("unchecked")
	private void loadRows() {
		new AsyncTask<Integer, Integer, JSONObject>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected JSONObject doInBackground(Integer... params) {
				// The parameters arrive in the order given to execute: spid, typeid, page.
				return myApp.getAppApi().getSpecialShow(params[0],params[1],params[2]);
			}
			@Override
			protected void onPostExecute(JSONObject JSON) {
				if(JSON==null) {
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
					List<BaseType> types = BaseType.decodeList(BaseType.getArray(JSON, "types"));
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();
					// Only the first response builds buttons; types in later pages are ignored.
					initTop(types);
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();
					if(page >= totalPage)
						auctionList.endLoadMore(1);
					else
						auctionList.endLoadMore(0);
					page++;
				}
			}
		}.execute(spid,typeid,page);
	}
	
	@SuppressWarnings("unchecked")
	private void refreshRows() {
		
		new AsyncTask<Integer, Integer, JSONObject>() {
			
			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getSpecialShow(params[0],params[1],params[2]);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				if(JSON!=null) {
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					List<BaseAuction> newRows = new ArrayList<BaseAuction>();
					// Keeps only the fetched rows whose actid is not already present. For example,
					// if rows holds 5,4,3 and page 1 returns 6,5,4, newRows is [6] and rows
					// becomes 6,5,4,3. Paging state is left unchanged.
					for(int i=0;i<addRows.size();i++) {
						BaseAuction addRow = addRows.get(i);
						Boolean isNew = true;
						for(int j=0;j<rows.size();j++) {
							if(addRow.getActid()==rows.get(j).getActid()) {
								isNew = false;
								break;
							}
						}
						if(isNew) newRows.add(addRow);
					}
					if(newRows.size()>0) {
						rows.addAll(0,newRows);
						adapter.notifyDataSetChanged();
					}
				}
				// Ends the refresh on success and on failure alike, so the header does not stay in
				// its refreshing state.
				auctionList.endRefresh();
			}
			
		}.execute(spid,typeid,1);
		
	}
	
	private void initTop(List<BaseType> types) {
		if(!isInitTop) {
			isInitTop = true;
			// If there are no types, the filter strip is hidden.
			if(types.size()==0) {
				topScrollView.setVisibility(View.GONE);
			} else {
				for(int i=0;i<types.size();i++) {
					Button button = new Button(context);
					button.setGravity(Gravity.CENTER);
					button.setBackgroundColor(Color.parseColor("#00000000"));
					button.setTextColor(Color.parseColor(i==0 ? "#EF650A" : "#000000"));
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					button.setText(types.get(i).getTypeName());
					// the id carries the type index, read back in topClick
					button.setId(i+1000);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					button.setLayoutParams(lp);
					button.setPadding(Util.dp2px(context,10), 0, Util.dp2px(context,10), 0);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							topClick((Button)view);
						}
					});
					topScrollBox.addView(button);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void topClick(Button view) {
		// Clears the highlight from every type button and then highlights only the one that was
		// clicked.
		for(int i=0;i<topScrollBox.getChildCount();i++) {
			View child = topScrollBox.getChildAt(i);
			if(child instanceof Button) {
				Button button = (Button)child;
				button.setTextColor(Color.parseColor("#000000"));
			}
		}
		view.setTextColor(Color.parseColor("#EF650A"));
		// This yields the button's index rather than a value from BaseType: the third button has
		// id 1002, so typeid becomes 2.
		typeid = view.getId()-1000;
		// Resets paging so the new filter starts from its first page.
		page = 1;
		new AsyncTask<Integer, Integer, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getSpecialShow(params[0],params[1],params[2]);
			}
			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在加载");
				progressDialog.show();
				// Scrolls back to the top, because the list contents will be replaced.
				auctionList.setSelection(0);
			}
			@Override
			protected void onPostExecute(JSONObject JSON) {
				if(progressDialog.isShowing()) progressDialog.dismiss();
				if(JSON==null) {
					Util.alert(context, "无法连接到服务器");
				} else {
					BaseType.decodeList(BaseType.getArray(JSON, "types"));
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();
					// Replaces the rows instead of appending, since they belong to the previous
					// filter.
					rows.clear();
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();
					if(page >= totalPage)
						auctionList.endLoadMore(1);
					else
						auctionList.endLoadMore(0);
					page++;
				}
			}
		}.execute(spid,typeid,page);
	}
	
}
