/*
 * Shows a form for posting an order thread with a price and postage in one forum, using the same
 * steps as the auction form but without duration buttons. onCreate shows a loading layout and
 * calls initPostInfo; a successful load builds the form once through initViews and fills the type
 * spinner and pay box. Submit stays inactive until then, and afterwards it runs submitUpload with
 * a callback that calls submitInfo. The JSON field carries each background task's reply to its
 * onPostExecute.
 */
package com.fentanix.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.fentanix.app.bean.PostThreadInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewInfo extends UploadActivity {
	private Context context;
	private MyApp myApp;
	private JSONObject JSON;
	private Boolean isInit = false;
	private ProgressDialog progressDialog;
	private int fid;
	private BaseForum forum;
	private Spinner spinner;
	private List<BaseForumType> forumTypes;
	private List<Integer> typeids;
	private List<String> typeNames;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		myApp = (MyApp) getApplication();
		// A uid of 0 sends the user to login and ends this screen before anything loads.
		if (myApp.getUserInfo().getUid() == 0) {
			Intent intent = new Intent(context, Login.class);
			startActivity(intent);
			finish();
			return;
		}
		Intent intent = getIntent();
		fid = intent.getIntExtra("fid", 0);
		
		setContentView(R.layout.loading);
		
		setNav();
		
		initPostInfo();
	}
	
	private void setReload() {
		final TextView loadingTips = (TextView) this.findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) this.findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				initPostInfo();
			}
		});
	}
	
	/**
	 * This runs once for the loading layout and once more for the form layout, because the nav
	 * views are replaced along with the content view.
	 */
	private void setNav() {
		final TextView nav_text = (TextView) this.findViewById(R.id.nav_text);
		nav_text.setText("发表订单帖");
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
				// Clicks before the form exists are dropped. After that, submitInfo runs only
				// through the submitUpload callback.
				if (isInit) {
					submitUpload("bbs", fid, new AfterUpload() {
						public void doSubmit() {
							submitInfo();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Builds the form once; the isInit flag also enables Submit.
	 */
	private void initViews() {
		if (!isInit) {
			isInit = true;
			this.setContentView(R.layout.new_info);
			
			setNav();
			
			typeids = new ArrayList<Integer>();
			typeNames = new ArrayList<String>();
			// Position 0 is the placeholder with id 0, keeping spinner positions and typeids
			// indexes the same.
			typeids.add(0);
			typeNames.add("选择主题分类");
			
			// 类型选择
			spinner = (Spinner) this.findViewById(R.id.post_typeid);
			
			super.initPicker();
		}
	}
	
	/**
	 * Loads the forum setup in the background. A null reply or an error reply keeps the loading
	 * layout and offers reload, which calls this method again.
	 */
	private void initPostInfo() {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSON = myApp.getAppApi().initPostInfo(fid);
				return null;
			}
			protected void onPreExecute() {}
			protected void onPostExecute(Void result) {
				if (JSON == null) {
					setReload();
				} else {
					// A server error is toasted and leaves the loading layout with its reload
					// button.
					if (myApp.getAppApi().check(JSON) != null) { // 错误
						Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
						setReload();
						return;
					}
					
					// This must come first, because the loop and spinner code below use the lists
					// and spinner that initViews creates.
					initViews();
					
					forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));
					
					forumTypes = BaseForumType.decodeList(BaseForum.getArray(JSON, "forumtypes"));
					
					BasePayInfo payInfo = BasePayInfo.decode(BasePayInfo.getObject(JSON, "pay_info"));
					
					for (int i = 0; i < forumTypes.size(); i++) {
						typeids.add(forumTypes.get(i).getTypeid());
						typeNames.add(forumTypes.get(i).getTypeName());
					}
					
					// The types are listed only if at least one came back and the forum has types
					// enabled.
					if (typeids.size() > 1 && forum.getEnableType() > 0) {
						spinner.setVisibility(View.VISIBLE);
						ArrayAdapter<String> postTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, typeNames);
						postTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
						spinner.setAdapter(postTypeAdapter);
					}
					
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
	 * Reads the form into a PostThreadInfo and sends it. On success it returns RESULT_OK and
	 * finishes; a failure leaves the form for retry.
	 */
	private void submitInfo() {
		final PostThreadInfo postThreadInfo = new PostThreadInfo();
		postThreadInfo.aids = super.getAids();
		postThreadInfo.fid = fid;
		
		// For example, with typeids [0, 3], position 1 sends 3, and position 0 or no selection
		// sends 0.
		postThreadInfo.typeid = spinner.getSelectedItemPosition() > 0 ? typeids.get(spinner.getSelectedItemPosition()) : 0;
		
		EditText postTitle = (EditText) findViewById(R.id.post_title);
		postThreadInfo.title = postTitle.getText().toString();
		
		EditText postContent = (EditText) findViewById(R.id.post_content);
		postThreadInfo.content = postContent.getText().toString();
		
		EditText postInfoPrice = (EditText) findViewById(R.id.post_info_price);
		postThreadInfo.price = postInfoPrice.getText().toString();
		
		EditText postInfoPostFee = (EditText) findViewById(R.id.post_info_post_fee);
		postThreadInfo.postFee = postInfoPostFee.getText().toString();
		
		EditText postMypassword = (EditText) findViewById(R.id.post_mypassword);
		postThreadInfo.mypassword = postMypassword.getText().toString();
		
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				JSON = myApp.getAppApi().postThreadInfo(postThreadInfo);
				return null;
			}
			// A non-cancellable dialog blocks the form while the post is in flight.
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
					// An error reply is toasted, and the activity stays open with its fields
					// intact.
					if (myApp.getAppApi().check(JSON) != null) { // 错误
						Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
						return;
					}
					
					Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					// Only the result code matters to the caller; the intent is empty.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}.execute();
	}
}
