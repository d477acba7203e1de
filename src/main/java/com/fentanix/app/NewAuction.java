/*
 * Shows a form for posting an auction thread in one forum, first fetching the forum's setup from
 * the server and then sending the filled-in form back. onCreate shows a loading layout and starts
 * initPostAuction; when that load succeeds, initViews swaps in the form layout once and the loaded
 * data fills the topic-type spinner and the pay box. The Submit button does nothing until the form
 * is built; then it hands submitUpload a callback that runs submitAuction. The JSON field is
 * shared: each background task writes it, and the same task's onPostExecute reads it on the UI
 * thread.
 */
package com.fentanix.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BaseForumType;
import com.fentanix.app.bean.BasePayInfo;
import com.fentanix.app.bean.PostThreadAuction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewAuction extends UploadActivity {
	private Context context;
	private MyApp myApp;
	/**
	 * Holds the last server reply from either the load or the submit task, so each onPostExecute
	 * reads the value its own doInBackground stored.
	 */
	private JSONObject JSON;
	/**
	 * Becomes true only inside initViews. It keeps the form layout from being built twice and
	 * keeps Submit inactive while the loading layout is shown.
	 */
	private Boolean isInit = false;
	private ProgressDialog progressDialog;
	private int fid;
	private BaseForum forum;
	private Spinner spinner;
	private List<BaseForumType> forumTypes;
	/**
	 * Kept parallel to typeNames: index 0 is the placeholder with id 0, and each later index is
	 * the server type at that spinner position.
	 */
	private List<Integer> typeids;
	private List<String> typeNames;
	/**
	 * The auction duration sent with the post; "12H" is used when no duration button has been
	 * clicked.
	 */
	private String selectedTimeLimited = "12H";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		myApp = (MyApp) getApplication();
		// A uid of 0 means no logged-in user, so the login screen opens and this activity closes;
		// the return skips loading entirely.
		if (myApp.getUserInfo().getUid() == 0) {
			Intent intent = new Intent(context, Login.class);
			startActivity(intent);
			finish();
			return;
		}
		Intent intent = getIntent();
		// The forum id defaults to 0 when the launching intent carries no "fid" extra; it is used
		// for both the load and the submit.
		fid = intent.getIntExtra("fid", 0);
		
		setContentView(R.layout.loading);
		
		// The nav views found here belong to the loading layout, so initViews calls setNav again
		// after replacing the layout.
		setNav();
		
		initPostAuction();
	}
	
	/**
	 * Turns the loading layout into an error state whose reload button hides itself and re-runs
	 * initPostAuction. This works only while the loading layout is still the content view.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView) this.findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) this.findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				initPostAuction();
			}
		});
	}
	
	/**
	 * Binds the title bar of whichever layout is current: the left button closes the activity and
	 * the right button submits.
	 */
	private void setNav() {
		final TextView nav_text = (TextView) this.findViewById(R.id.nav_text);
		nav_text.setText("发表拍卖");
		Button nav_left_btn = (Button) this.findViewById(R.id.nav_left_btn);
		nav_left_btn.setVisibility(View.VISIBLE);
		nav_left_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		Button nav_right_btn = (Button) this.findViewById(R.id.nav_right_btn);
		nav_right_btn.setText("提交");
		nav_right_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Before the form exists the click is ignored. Once it exists, attachments go
				// through submitUpload and the post is sent only from the callback.
				if (isInit) {
					submitUpload("bbs", fid, new AfterUpload() {
						public void doSubmit() {
							submitAuction();
						}
					});
				}
			}
		});
	}
	
	private void initViews() {
		// The guard keeps the form, its lists and its listeners from being built more than once.
		if (!isInit) {
			isInit = true;
			this.setContentView(R.layout.new_auction);
			
			setNav();
			
			typeids = new ArrayList<Integer>();
			typeNames = new ArrayList<String>();
			// The placeholder sits at position 0 so that spinner positions and typeids indexes
			// match once the server types are appended.
			typeids.add(0);
			typeNames.add("选择主题分类");
			
			// 类型选择
			spinner = (Spinner) this.findViewById(R.id.post_typeid);
			
			final Button post_time_limited_12H = (Button) this.findViewById(R.id.post_time_limited_12H);
			final Button post_time_limited_24H = (Button) this.findViewById(R.id.post_time_limited_24H);
			final Button post_time_limited_48H = (Button) this.findViewById(R.id.post_time_limited_48H);
			
			// Padding is read before any background change because setting a background drawable
			// can replace a view's padding; every click below restores these values.
			final int paddingLeft = post_time_limited_12H.getPaddingLeft();
			final int paddingTop = post_time_limited_12H.getPaddingTop();
			final int paddingRight = post_time_limited_12H.getPaddingRight();
			final int paddingBottom = post_time_limited_12H.getPaddingBottom();
			
			// Each of the three listeners stores its duration, gives its own button the selected
			// look, and resets the other two, so they behave like one radio group.
			post_time_limited_12H.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedTimeLimited = "12H";
					post_time_limited_12H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_12H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_24H.setBackgroundResource(R.drawable.radio);
					post_time_limited_24H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_48H.setBackgroundResource(R.drawable.radio);
					post_time_limited_48H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});
			post_time_limited_24H.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedTimeLimited = "24H";
					post_time_limited_24H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_24H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_12H.setBackgroundResource(R.drawable.radio);
					post_time_limited_12H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_48H.setBackgroundResource(R.drawable.radio);
					post_time_limited_48H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});
			post_time_limited_48H.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedTimeLimited = "48H";
					post_time_limited_48H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_48H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_12H.setBackgroundResource(R.drawable.radio);
					post_time_limited_12H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					post_time_limited_24H.setBackgroundResource(R.drawable.radio);
					post_time_limited_24H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});
			super.initPicker();
		}
	}
	
	/**
	 * Fetches the forum setup off the UI thread. Success builds the form; a null reply or an error
	 * reply leaves the loading layout with a reload button.
	 */
	private void initPostAuction() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSON = myApp.getAppApi().initPostAuction(fid);
				return null;
			}
			protected void onPreExecute() {}
			protected void onPostExecute(Void result) {
				// A null reply shows the reload option without a toast.
				if (JSON == null) {
					setReload();
				} else {
					// A server error is toasted. The screen stays on the loading layout with its
					// reload button.
					if (myApp.getAppApi().check(JSON) != null) { // 错误
						Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
						setReload();
						return;
					}
					
					// initViews must run before the loop and the spinner code below, because it
					// creates typeids, typeNames and spinner.
					initViews();
					
					forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));
					
					forumTypes = BaseForumType.decodeList(BaseForum.getArray(JSON, "forumtypes"));
					
					BasePayInfo payInfo = BasePayInfo.decode(BasePayInfo.getObject(JSON, "pay_info"));
					
					// Server types are appended after the placeholder. For example, types with ids
					// 5 and 8 give typeids [0, 5, 8].
					for (int i = 0; i < forumTypes.size(); i++) {
						typeids.add(forumTypes.get(i).getTypeid());
						typeNames.add(forumTypes.get(i).getTypeName());
					}
					
					// The spinner appears only when the server sent at least one type and the
					// forum has types enabled; otherwise it keeps its layout visibility and gets
					// no adapter.
					if (typeids.size() > 1 && forum.getEnableType() > 0) {
						spinner.setVisibility(View.VISIBLE);
						ArrayAdapter<String> postTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, typeNames);
						postTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
						spinner.setAdapter(postTypeAdapter);
					}
					
					// The fee box is shown only when the pay flag equals 1.
					if (payInfo.getIsNeedPay() == 1) {
						final LinearLayout pay_info_box = (LinearLayout) findViewById(R.id.pay_info_box);
						pay_info_box.setVisibility(View.VISIBLE);
						final TextView need_pay_fee = (TextView) findViewById(R.id.need_pay_fee);
						need_pay_fee.setText(payInfo.getNeedPayFee());
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Collects every form field into one PostThreadAuction and posts it in the background. Success
	 * returns RESULT_OK and closes; any failure keeps the form open for another try.
	 */
	private void submitAuction() {
		final PostThreadAuction postThreadAuction = new PostThreadAuction();
		postThreadAuction.aids = super.getAids();
		postThreadAuction.fid = fid;
		
		// A position of 0 or below sends typeid 0. With typeids [0, 5, 8], choosing position 2
		// sends 8.
		postThreadAuction.typeid = spinner.getSelectedItemPosition() > 0 ? typeids.get(spinner.getSelectedItemPosition()) : 0;
		
		EditText postTitle = (EditText) findViewById(R.id.post_title);
		postThreadAuction.title = postTitle.getText().toString();
		
		EditText postContent = (EditText) findViewById(R.id.post_content);
		postThreadAuction.content = postContent.getText().toString();
		
		EditText postPriceStart = (EditText) findViewById(R.id.post_price_start);
		postThreadAuction.priceStart = postPriceStart.getText().toString();
		
		EditText postPriceStep = (EditText) findViewById(R.id.post_price_step);
		postThreadAuction.priceStep = postPriceStep.getText().toString();
		
		EditText postPriceReserve = (EditText) findViewById(R.id.post_price_reserve);
		postThreadAuction.priceReserve = postPriceReserve.getText().toString();
		
		EditText postPriceBuyout = (EditText) findViewById(R.id.post_price_buyout);
		postThreadAuction.priceBuyout = postPriceBuyout.getText().toString();
		
		EditText postPostFee = (EditText) findViewById(R.id.post_post_fee);
		postThreadAuction.postFee = postPostFee.getText().toString();
		
		postThreadAuction.timeLimited = selectedTimeLimited;
		
		EditText postMypassword = (EditText) findViewById(R.id.post_mypassword);
		postThreadAuction.mypassword = postMypassword.getText().toString();
		
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSON = myApp.getAppApi().postThreadAuction(postThreadAuction);
				return null;
			}
			// The dialog cannot be cancelled, so the form cannot be used until the reply arrives.
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("正在提交数据");
				progressDialog.show();
			}
			protected void onPostExecute(Void result) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器，请重试");
				} else {
					// A server error is only toasted, and the filled form stays as it was.
					if (myApp.getAppApi().check(JSON) != null) { // 错误
						Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
						return;
					}
					
					Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					// The empty intent only carries RESULT_OK back to the caller.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}.execute();
	}
}
