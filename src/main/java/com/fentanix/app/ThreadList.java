/*
 * Shows one forum's threads, fetched page by page as JSON from the app API, with pull-to-refresh,
 * load-more, three sort filters and an optional strip of subforum buttons. The loading layout
 * comes first, and loadRows fetches page 1. Its first good reply swaps in the list layout through
 * initViews, which wires refreshRows (prepends unseen threads), loadRows (appends the next page)
 * and filterClick (replaces the list from page 1). All three requests share fid, page and filter,
 * and they change the threads list that the adapter displays. The forum's viewset bits decide
 * whether the list, the subforum strip or a jump to ForumList is shown. Its special bits decide
 * which post-creation screens the post button offers.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.adapter.ThreadListAdapter;
import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.common.XListView;
import com.fentanix.app.common.XListView.LoadMore;
import com.fentanix.app.common.XListView.Refresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ThreadList extends Activity {
	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	private BaseForum forum;
	private List<BaseForum> subForums;
	private int fid;
	/**
	 * Page number to request next: each successful load stores the server's page and then adds
	 * one.
	 */
	private int page;
	private int totalPage;
	private String navName;
	private JSONObject JSON;
	private Boolean isInit = false;// 第一次加载
	private XListView threadList;
	/**
	 * Backing list owned by the adapter; every change to it is followed by notifyDataSetChanged on
	 * the adapter.
	 */
	private List<BaseThread> threads;
	private ThreadListAdapter adapter;
	/**
	 * Sort parameter sent with every request: empty, "newtpc" or "lastpost", set by the filter
	 * buttons.
	 */
	private String filter = "";
	/**
	 * Makes sure the subforum strip is built at most once, even though initTop runs after every
	 * page load.
	 */
	private Boolean isInitTop=false;
	private HorizontalScrollView topScrollView;
	private LinearLayout topScrollBox;
	private LinearLayout filterBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		myApp = (MyApp) getApplication();
		// Only the loading layout exists at this point, so threadList, threads and adapter stay
		// null until initViews runs after the first successful response.
		setContentView(R.layout.loading);
		fid = getIntent().getIntExtra("fid", 0);
		navName = getIntent().getStringExtra("navName");
		page = 1;
		totalPage = 1;
		// Runs again inside initViews, because setContentView replaces the views this call
		// configures.
		setNav();
		loadRows();
	}

	private void setReload() {
		// Used only while the loading layout is shown, after the first request returned nothing.
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				// isInit is still false here, so a successful retry builds the list views.
				loadRows();
			}
		});
	}

	private void setNav() {
		TextView tv = (TextView) findViewById(R.id.nav_text);
		// Falls back to a default title when no navName extra was passed or it is empty.
		tv.setText(navName == null || navName.equals("") ? "主题列表" : navName);
		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ThreadList.this.finish();
			}
		});
		Button rightBtn = (Button) findViewById(R.id.nav_right_btn);
		rightBtn.setText("发帖");
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// forum is set only by a successful loadRows, so the button does nothing before
				// the first load.
				if (forum != null) {
					int special = forum.getSpecial();
					final List<Map<String, String>> threadTypes = new ArrayList<Map<String, String>>();
					// Each bit of special enables one post type. For example, special = 5 sets
					// bits 0x1 and 0x4, which gives two entries and therefore the chooser dialog.
					if ((special & 0x1) == 0x1) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", "1");
						map.put("typeName", "论坛帖");
						threadTypes.add(map);
					}
					if ((special & 0x2) == 0x2) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", "2");
						map.put("typeName", "投票帖");
						threadTypes.add(map);
					}
					if ((special & 0x4) == 0x4) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", "4");
						map.put("typeName", "拍卖帖");
						threadTypes.add(map);
					}
					if ((special & 0x8) == 0x8) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", "8");
						map.put("typeName", "订单帖");
						threadTypes.add(map);
					}
					String[] items = new String[threadTypes.size()];
					for (int i = 0; i < items.length; i++) {
						items[i] = threadTypes.get(i).get("typeName");
					}
					// More than one type shows a chooser, exactly one opens its screen directly,
					// and none shows a toast.
					if (items.length > 1) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								context);
						alertDialog.setTitle("帖子类型");
						alertDialog
								.setItems(
										items,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int position) {
												int threadType = Integer
														.parseInt(threadTypes
																.get(position)
																.get("type"));
												// position indexes both items and threadTypes,
												// because both were built in the same order.
												newActivity(threadType);
											}
										});
						alertDialog.show();
					} else if (items.length == 1) {
						int threadType = Integer.parseInt(threadTypes.get(0)
								.get("type"));
						newActivity(threadType);
					} else {
						Toast.makeText(context, "此版块暂不支持发帖", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void initViews() {
		setContentView(R.layout.thread_list);
		setNav();
		threadList = (XListView) findViewById(R.id.thread_list);
		threads = new ArrayList<BaseThread>();
		adapter = new ThreadListAdapter(this, threads);
		// The header and footer carry the refresh and load-more indicators that the two callbacks
		// below report back to.
		threadList.addHeader();
		threadList.addFooter();
		threadList.setAdapter(adapter);
		threadList.refresh(new Refresh() {
			@Override
			public void doRefresh() {
				refreshRows();
			}
		});
		threadList.loadMore(new LoadMore() {
			@Override
			public void doLoadMore() {
				loadRows();
			}
		});
		threadList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition maps through the list's own adapter, and rows without a
				// BaseThread are skipped by the null check.
				BaseThread thread = (BaseThread) parent
						.getItemAtPosition(position);
				if (thread != null) {
					Intent intent = new Intent(ThreadList.this,
							PostList.class);
					intent.putExtra("tid", thread.getTid());
					startActivity(intent);
				}
			}
		});
		topScrollView = (HorizontalScrollView) findViewById(R.id.top_scroll_view);
		topScrollBox=(LinearLayout)findViewById(R.id.top_scroll_box);
		filterBox=(LinearLayout)findViewById(R.id.filter_box);
		final Button filterEmpty=(Button) findViewById(R.id.filter_empty);
		final Button filterNewtpc=(Button) findViewById(R.id.filter_newtpc);
		final Button filterLastpost=(Button) findViewById(R.id.filter_lastpost);
		filterEmpty.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The chosen filter is drawn in the accent colour and the other two in black.
				// filter is set before filterClick because the background request reads the field.
				filterEmpty.setTextColor(Color.parseColor("#EF650A"));
				filterNewtpc.setTextColor(Color.parseColor("#000000"));
				filterLastpost.setTextColor(Color.parseColor("#000000"));
				filter="";
				filterClick();
			}
		});
		filterNewtpc.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				filterEmpty.setTextColor(Color.parseColor("#000000"));
				filterNewtpc.setTextColor(Color.parseColor("#EF650A"));
				filterLastpost.setTextColor(Color.parseColor("#000000"));
				filter="newtpc";
				filterClick();
			}
		});
		filterLastpost.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				filterEmpty.setTextColor(Color.parseColor("#000000"));
				filterNewtpc.setTextColor(Color.parseColor("#000000"));
				filterLastpost.setTextColor(Color.parseColor("#EF650A"));
				filter="lastpost";
				filterClick();
			}
		});
	}

	/**
	 * The request code equals the thread type. Type 2 is accepted but opens nothing.
	 */
	private void newActivity(int threadType) {
		switch (threadType) {
		case 1:// 发帖
			Intent newThread = new Intent(context, NewThread.class);
			newThread.putExtra("fid", forum.getFid());
			startActivityForResult(newThread, 1);
			break;
		case 2:// 投票帖子
			break;
		case 4:// 拍卖帖子
			Intent newAuction = new Intent(context, NewAuction.class);
			newAuction.putExtra("fid", forum.getFid());
			startActivityForResult(newAuction, 4);
			break;
		case 8:// 信息帖子
			Intent newInfo = new Intent(context, NewInfo.class);
			newInfo.putExtra("fid", forum.getFid());
			startActivityForResult(newInfo, 8);
			break;
		default:
			Toast.makeText(context, "发帖类型异常(" + threadType + ")", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void refreshRows() {
		new AsyncTask<Integer, Integer, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Integer... params) {
				// params are (fid, 1): refresh always asks for the first page with the current
				// filter and leaves page and totalPage unchanged.
				return myApp.getAppApi().getThreadList(params[0], params[1], filter);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				if (JSON != null) {
					if (myApp.getAppApi().check(JSON) != null) {
						Util.toast(context, myApp.getAppApi().check(JSON));
					} else {
						List<BaseThread> addRows = BaseThread
								.decodeList(BaseThread.getArray(JSON, "threads"));
						List<BaseThread> newRows = new ArrayList<BaseThread>();
						// Keeps only threads whose tid is not already loaded, comparing each
						// against the whole list. For example, with 5,4,3 loaded and 7,6,5,4
						// returned, 7 and 6 are inserted at the front, giving 7,6,5,4,3.
						for (int i = 0; i < addRows.size(); i++) {
							BaseThread addRow = addRows.get(i);
							Boolean isNew = true;
							for (int j = 0; j < threads.size(); j++) {
								if (addRow.getTid() == threads.get(j)
										.getTid()) {
									isNew = false;
									break;
								}
							}
							if (isNew) {
								newRows.add(addRow);
							}
						}
						if (newRows.size() > 0) {
							threads.addAll(0, newRows);
							adapter.notifyDataSetChanged();
						}
					}
				}
				// Called on every outcome, including a null reply or an API error, so the refresh
				// indicator always stops.
				threadList.endRefresh();
			}
		}.execute(fid, 1);
	}

	@SuppressWarnings("unchecked")
	private void loadRows() {
		new AsyncTask<Integer, Integer, JSONObject>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getThreadList(params[0], params[1], filter);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				// With no reply, the first load shows the reload button. Later loads end load-more
				// with 0 so the footer stays usable.
				if (JSON == null) {
					if (isInit == false) {
						setReload();
					} else {
						threadList.endLoadMore(0);
					}
				} else {
					if (isInit == false) {
						isInit = true;
						// Must come before any use of threadList or threads, which are created
						// here.
						initViews();
					}
					if (myApp.getAppApi().check(JSON) != null) {
						Util.toast(context, myApp.getAppApi().check(JSON));
						// Error text from check is shown and load-more is ended with 0, leaving
						// the page counter as it was.
						threadList.endLoadMore(0);
					} else {
						// This local shadows the field, and the field is assigned from it just
						// below, which enables the post button.
						BaseForum forum = BaseForum.decode(BaseForum.getObject(
								JSON, "forum"));
						int viewset = forum.getViewset();
						ThreadList.this.forum = forum;
						List<BaseForum> subForums = BaseForum
								.decodeList(BaseForum.getArray(JSON,
										"subforums"));
						// 版块形式：1文件夹,2版块
						if ((viewset & 0x2) == 0x2) {
							List<BaseThread> addRows = BaseThread
									.decodeList(BaseThread.getArray(JSON,
											"threads"));
							BasePageinfo pageinfo = BasePageinfo
									.decode(BasePageinfo.getObject(JSON,
											"pageinfo"));
							// Example: the server reports page 2 of 3, so load-more ends with 0
							// and page becomes 3. With page 3 of 3, it ends with 1 and page
							// becomes 4.
							totalPage = pageinfo.getTotalpage();
							page = pageinfo.getPage();
							threads.addAll(addRows);
							adapter.notifyDataSetChanged();
							if (page >= totalPage) {
								threadList.endLoadMore(1);
							} else {
								threadList.endLoadMore(0);
							}
							page++;
							// When both bits are set, the list is shown together with the subforum
							// strip. With only 0x2, the strip is hidden.
							if ((viewset & 0x1) == 0x1) {
								initTop(true,subForums);
							} else {
								initTop(false,subForums);
							}
						} else if ((viewset & 0x1) == 0x1) {
							// 文件夹显示时不显示上方标签，改为跳转
							Intent intent = new Intent(context,
									ForumList.class);
							// Folder-only forums open ForumList with the same fid and close this
							// screen. When neither bit is set, nothing is added.
							intent.putExtra("fid", forum.getFid());
							intent.putExtra("navName", forum.getName());
							startActivity(intent);
							finish();
						}
					}
				}
			}
		}.execute(fid, page);
	}
	private void initTop(Boolean isShow,List<BaseForum> subForums){
		// Later calls return at once, so paging or filtering never duplicates the buttons.
		if(isInitTop==false){
			isInitTop=true;
			// The caller's list is changed: a label entry with fid 0 is put at index 0 and
			// highlighted. If there are no subforums or isShow is false, the whole strip is
			// hidden.
			if(isShow&&subForums.size()!=0){
				BaseForum allForum=new BaseForum();
				allForum.setFid(0);
				allForum.setName("子版块：");
				subForums.add(0,allForum);
				for(int i=0;i<subForums.size();i++){
					Button button=new Button(this);
					button.setGravity(Gravity.CENTER);
					button.setBackgroundColor(Color.parseColor("#00000000"));
					button.setTextColor(Color.parseColor(i==0 ? "#EF650A":"#000000"));
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					button.setText(subForums.get(i).getName());
					// The view id stores the fid plus 1000, which topClick subtracts. For example,
					// fid 12 gives id 1012 and opens fid 12, while the label's id 1000 gives 0 and
					// is ignored.
					button.setId(subForums.get(i).getFid() + 1000);
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity=Gravity.CENTER;
					button.setLayoutParams(lp);
					button.setPadding(Util.dp2px(context, 10), 0, Util.dp2px(context, 10), 0);
					button.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							topClick((Button)v);
						}
					});
					topScrollBox.addView(button);
				}
			}else{
				topScrollView.setVisibility(View.GONE);
			}
		}
	}
	private void topClick(Button view){
		// Opens another instance of this screen for the subforum, on top of the current one.
		if(view.getId()-1000!=0){
			Intent intent = new Intent(context,ThreadList.class);
			intent.putExtra("navName", view.getText());
			intent.putExtra("fid", view.getId()-1000);
			startActivity(intent);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any creation screen that returns RESULT_OK triggers a refresh, whatever its request
		// code.
		if (resultCode == RESULT_OK) {
			refreshRows();
		}
	}
	@SuppressWarnings("unchecked")
	private void filterClick(){
		// Reset before execute, because execute reads page immediately as the second parameter.
		page=1;
		new AsyncTask<Integer, Integer, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Integer... params) {
				return myApp.getAppApi().getThreadList(params[0], params[1], filter);
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在加载");
				progressDialog.show();
				// Jumps the list to the top while the new filter's first page loads.
				threadList.setSelection(0);
			}

			@Override
			protected void onPostExecute(JSONObject JSON) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器");
				} else {
					if (myApp.getAppApi().check(JSON) != null) {
						Util.toast(context, myApp.getAppApi().check(JSON));
					} else {
						List<BaseThread> addRows = BaseThread.decodeList(BaseThread.getArray(JSON, "threads"));
						BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
						totalPage = pageinfo.getTotalpage();
						page = pageinfo.getPage();
						// Unlike loadRows, the list is replaced rather than extended. page and
						// totalPage are updated the same way, so load-more continues from page 2
						// of the new filter.
						threads.clear();
						threads.addAll(addRows);
						adapter.notifyDataSetChanged();
						if (page >= totalPage) {
							threadList.endLoadMore(1);
						} else {
							threadList.endLoadMore(0);
						}
						page++;
					}
				}
			}
		}.execute(fid, page);
	}
}
