/*
 * Shows a paged list of auctions. It starts on a loading screen and switches to the list layout
 * after the first successful fetch. One shared rows list, displayed by the adapter, is changed by
 * four background requests. loadRows appends the next page, and refreshRows fetches page 1 and
 * puts only unseen actids at the front. topClick and statusClick go back to page 1 and replace the
 * list for a new category or status filter. All requests send cateid and statusFilter, and all but
 * refreshRows reset page from the reply's pageinfo plus one.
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
import com.fentanix.app.bean.BaseCategory;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuctionList extends Activity {

	private AuctionListAdapter adapter;
	private List<BaseAuction> rows;
	private XListView auctionList;
	private JSONObject JSON;
	/**
	 * Number of the next page to request; it starts at 1 and is advanced after each successful
	 * page load.
	 */
	private int page;
	private int totalPage;
	private LinearLayout topScrollBox;
	private HorizontalScrollView topScrollView;
	private Context context;
	private MyApp myApp;
	/**
	 * isInit turns true once initViews has installed the list layout; isInitTop makes the category
	 * bar get built only once.
	 */
	private Boolean isInit = false, isInitTop = false;
	/**
	 * Category id sent with every request; 0 matches the "all" button that initTop puts first.
	 */
	private int cateid;
	private ProgressDialog progressDialog;
	/**
	 * Passed as it is as the third argument of every getAuctionList call; the three status buttons
	 * replace it.
	 */
	private String statusFilter = "0-0-0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		myApp = (MyApp)getApplication();
		// The loading layout holds the nav and reload views that setNav and setReload look up
		// until initViews swaps in the list layout.
		setContentView(R.layout.loading);
		
		cateid = 0;
		page = 1;
		totalPage = 1;
		rows = new ArrayList<BaseAuction>();

		// The nav views belong to the current layout, so initViews calls setNav again after its
		// own setContentView.
		setNav();

		loadRows();
	}
	
	/**
	 * Clicking retry calls loadRows while isInit is still false, so another failure comes back
	 * here.
	 */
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
		navText.setText("拍品列表");
		
		Button navLeftBtn = (Button) findViewById(R.id.nav_left_btn);
		navLeftBtn.setVisibility(View.VISIBLE);
		navLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		Button auctionCreate = (Button) findViewById(R.id.nav_right_btn);
		auctionCreate.setText("发拍");
		auctionCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AuctionCreate.class);
				// The result is handled in onActivityResult, which refreshes on RESULT_OK whatever
				// the request code.
				AuctionList.this.startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Runs once, from the first successful loadRows; the adapter is given the same rows list that
	 * the tasks later change, so notifyDataSetChanged is enough to redraw.
	 */
	private void initViews() {
		setContentView(R.layout.auction_list);
		
		setNav();
		
		auctionList = (XListView) findViewById(R.id.auction_list);
		adapter = new AuctionListAdapter(this.context, rows);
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
		
		auctionList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				BaseAuction row = (BaseAuction) parent.getItemAtPosition(position);
				// Skips clicks whose position yields no auction item.
				if(row != null){
					Intent intent = new Intent(context, AuctionShow.class);
					intent.putExtra("actid", row.getActid());
					startActivity(intent);
				}
			}
		});
		
		topScrollView = (HorizontalScrollView) findViewById(R.id.top_scroll_view);		
		topScrollBox = (LinearLayout) findViewById(R.id.top_scroll_box);
		
		final Button auctionDoing = (Button) findViewById(R.id.auction_doing);
		final Button auctionEnded = (Button) findViewById(R.id.auction_ended);
		final Button auctionCountdown = (Button) findViewById(R.id.auction_countdown);
		
		// Each status button highlights itself, turns the other two black, stores its filter and
		// reloads from page 1; cateid is kept, so the category and status choices combine.
		auctionDoing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auctionDoing.setTextColor(Color.parseColor("#EF650A"));
				auctionEnded.setTextColor(Color.parseColor("#000000"));
				auctionCountdown.setTextColor(Color.parseColor("#000000"));
				statusFilter = "0-0-12";
				statusClick();
			}
		});
		
		auctionEnded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auctionDoing.setTextColor(Color.parseColor("#000000"));
				auctionEnded.setTextColor(Color.parseColor("#EF650A"));
				auctionCountdown.setTextColor(Color.parseColor("#000000"));
				statusFilter = "0-0-13";
				statusClick();
			}
		});
		
		auctionCountdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auctionDoing.setTextColor(Color.parseColor("#000000"));
				auctionEnded.setTextColor(Color.parseColor("#000000"));
				auctionCountdown.setTextColor(Color.parseColor("#EF650A"));
				statusFilter = "000-000-000";
				statusClick();
			}
		});
	}

	private void loadRows() {

		new AsyncTask<Integer, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Integer... params) {
				// Each task hands its own reply to its onPostExecute.
				return myApp.getAppApi().getAuctionList(params[0], params[1], statusFilter);
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				
				// A failure before the first success shows the retry screen. Once initialised, a
				// failed page load leaves the list unchanged and lets the user scroll to retry.
				if (JSON == null) {
					if(!isInit){
						setReload();	
					} else {
						auctionList.endLoadMore(0);
					}
				} else {
					// The layout must be swapped before adapter and auctionList are used below,
					// since both stay null until initViews runs.
					if (!isInit) {
						isInit = true;
						initViews();
					}
					
					List<BaseCategory> categories = BaseCategory.decodeList(BaseCategory.getArray(JSON, "categories"));
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					// Example: a reply for page 2 of 5 keeps load-more open with endLoadMore(0)
					// and leaves page at 3 for the next call; page 5 of 5 calls endLoadMore(1).
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();
					
					// Called on every success, but it only acts on the first.
					initTop(categories);

					rows.addAll(addRows);
					adapter.notifyDataSetChanged();

					if (page >= totalPage) {
						auctionList.endLoadMore(1);
					} else {
						auctionList.endLoadMore(0);
					}

					page++;
				}

			}
		}.execute(cateid, page);
	}

	private void refreshRows() {

		new AsyncTask<Integer, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Integer... params) {
				// Always asks for page 1, whatever the page field holds.
				return myApp.getAppApi().getAuctionList(params[0], 1, statusFilter);
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				if (JSON != null) {
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					// Only prepend auctions not already in the list
					List<BaseAuction> newRows = new ArrayList<BaseAuction>();
					for (int i = 0; i < addRows.size(); i++) {
						Boolean isNew = true;
						BaseAuction addRow = addRows.get(i);
						for (int j = 0; j < rows.size(); j++) {
							if (addRow.getActid() == rows.get(j).getActid()) {
								isNew = false;
								break;
							}
						}
						if(isNew){
							newRows.add(addRow);
						}
					}

					if (newRows.size() > 0) {
						// New rows go to the front in the order the server sent them; page and
						// totalPage stay as they were, so load-more continues from where it left
						// off.
						rows.addAll(0, newRows);
						adapter.notifyDataSetChanged();
					}
				}
				// Ends the pull-to-refresh state whether the request succeeded or not.
				auctionList.endRefresh();
			}
		}.execute(cateid, 1);
	}

	/**
	 * Builds the horizontal category bar, or hides it when the reply lists no categories. An "all"
	 * entry with id 0 is put at index 0 and is the one highlighted first, matching the starting
	 * cateid of 0.
	 */
	private void initTop(List<BaseCategory> categories) {
		if (!isInitTop) {

			isInitTop = true;

			if (categories.size() == 0) {
				topScrollView.setVisibility(View.GONE);
			} else {

				BaseCategory allCategory = new BaseCategory();
				allCategory.setCateid(0);
				allCategory.setCatename("全部分类");
				categories.add(0, allCategory);

				for (int i = 0; i < categories.size(); i++) {
					Button button = new Button(context);

					button.setGravity(Gravity.CENTER);
					button.setBackgroundColor(Color.parseColor("#00000000"));
					button.setTextColor(Color.parseColor(i == 0 ? "#EF650A"
							: "#000000"));
					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					button.setText(categories.get(i).getCatename());
					// The view id carries the category id, offset by 1000
					button.setId(categories.get(i).getCateid() + 1000);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					button.setLayoutParams(lp);
					button.setPadding(Util.dp2px(context, 10), 0, Util.dp2px(context, 10), 0);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							topClick((Button)v);
						}
					});
					topScrollBox.addView(button);
				}
			}
		}
	}

	private void topClick(Button view) {
		
		// Resets every button in the bar to black before the clicked one is highlighted.
		for (int i = 0; i < topScrollBox.getChildCount(); i++) {
			View tempView = topScrollBox.getChildAt(i);
			
			if(tempView instanceof Button){
				Button button = (Button) tempView;
				button.setTextColor(Color.parseColor("#000000"));
			}
			
		}
		
		view.setTextColor(Color.parseColor("#EF650A"));
		
		// Reverses the id offset: the button with id 1007 selects category 7, and the "all" button
		// with id 1000 selects 0.
		cateid = view.getId() - 1000;
		page = 1;
		
		new AsyncTask<Integer, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getAuctionList(params[0], params[1], statusFilter);
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在加载");
				progressDialog.show();
				// Scrolls to the top before the reply replaces the rows.
				auctionList.setSelection(0);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				// On failure the old rows stay visible, though cateid and page already hold the
				// new values.
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器");
				} else {
					
					List<BaseCategory> categories = BaseCategory.decodeList(BaseCategory.getArray(JSON, "categories"));
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();

					// Cleared and refilled in place, because the adapter holds this same list
					// object.
					rows.clear();
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();

					if (page >= totalPage) {
						auctionList.endLoadMore(1);
					} else {
						auctionList.endLoadMore(0);
					}

					page++;
				}

			}
		}.execute(cateid, page);
		
	}

	/**
	 * Works like topClick but keeps the current cateid and changes only the page and the filter
	 * that the status button just set.
	 */
	private void statusClick() {
		
		page = 1;

		new AsyncTask<Integer, Integer, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getAuctionList(params[0], params[1], statusFilter);
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在加载");
				progressDialog.show();
				auctionList.setSelection(0);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器");
				} else {
					
					List<BaseCategory> categories = BaseCategory.decodeList(BaseCategory.getArray(JSON, "categories"));
					List<BaseAuction> addRows = BaseAuction.decodeList(BaseAuction.getArray(JSON, "rows"));
					BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
					totalPage = pageinfo.getTotalpage();
					page = pageinfo.getPage();

					rows.clear();
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();

					if (page >= totalPage) {
						auctionList.endLoadMore(1);
					} else {
						auctionList.endLoadMore(0);
					}

					page++;
				}

			}
		}.execute(cateid, page);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes only once the list layout exists, because refreshRows uses auctionList.
		if(resultCode == RESULT_OK && isInit){
			refreshRows();
		}
		
	}

}
