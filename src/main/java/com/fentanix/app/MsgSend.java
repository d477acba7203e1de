/*
 * Composes a new message to the recipients passed in the "username" extra. onCreate shows the
 * loading layout and calls initMsgSend, which sends a preparatory request to the API. If that
 * request fails, the loading screen offers a retry. If the response reports an error, a toast
 * shows it and the screen closes. On success, initViews builds the form with the recipients
 * prefilled. submitMsg sends the recipient and content fields through msgSend; on success it
 * returns RESULT_OK to the caller and finishes. Both background tasks share the JSON field.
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
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.bean.PostMsg;

import org.json.JSONObject;

/**
 * 发信息
 */

public class MsgSend extends Activity {
	
	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	private JSONObject JSON;
	private Boolean isInit = false;
	/**
	 * Overwritten from the intent in onCreate. It only seeds the recipient field, and the user can
	 * edit that field before sending.
	 */
	private String username = "";	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        myApp = (MyApp) this.getApplication();
        setContentView(R.layout.loading);

        username = getIntent().getStringExtra("username");

        // setNav is not called on the loading layout, so the nav buttons are wired only after
        // initViews runs.
        initMsgSend();
	}

	
	// 重新加载按钮
	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
        final Button loadingReload = (Button) findViewById(R.id.loading_reload);
        loadingReload.setVisibility(View.VISIBLE);
        loadingTips.setText("加载失败");
        // The retry repeats only the preparatory request; the form has not been built yet at this
        // point.
        loadingReload.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				initMsgSend();
			}
		});		
	}

	
	/* 绘制顶部导航条 */
	private void setNav() {
		TextView navText = (TextView) findViewById(R.id.nav_text);
		navText.setText("发信息");
		Button navLeftBtn = (Button) findViewById(R.id.nav_left_btn);
		navLeftBtn.setVisibility(View.VISIBLE);
		navLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		Button navRightBtn = (Button) findViewById(R.id.nav_right_btn);
		// The right nav button submits here, while in the other message screens it refreshes.
		navRightBtn.setText("提交");
		navRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submitMsg();
			}
		});
	}

	/* 初始化页面组件元素 */
	private void initViews() {
		setContentView(R.layout.msg_send);
		setNav();
		TextView sendUsernames = (TextView) findViewById(R.id.send_usernames);
		// The recipients go into an editable field; submitMsg reads it back, not this field.
		sendUsernames.setText(username);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/* 发信息初始化 */
	private void initMsgSend() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
            	JSON = myApp.getAppApi().initMsgSend();
                return null;
            }
            @Override
            protected void onPreExecute() {}
            @Override
            protected void onPostExecute(Void result) {
        		// 加载失败
        		if (JSON == null) {
        			setReload();
        		} else {
        			// An error response closes the screen instead of offering a retry, unlike a
        			// null response.
        			if (myApp.getAppApi().check(JSON) != null) {
        				Util.toast(context, myApp.getAppApi().check(JSON));
        				finish();
        			} else {
        				initViews();		// 页面控件
        			}
        		}
            }
		};
		// 开始执行
        task.execute();
	}
	
	
	/* 提交信息 */
	private void submitMsg() {
		// 数据赋值
		final PostMsg postMsg = new PostMsg();
		// Both fields are read at tap time, so the user's edits are what gets sent. The recipient
		// text is sent as typed, without splitting or trimming.
		TextView sendUsernames = (TextView) findViewById(R.id.send_usernames);
		postMsg.usernames = sendUsernames.getText().toString();
		TextView sendContent = (TextView) findViewById(R.id.send_content);
		postMsg.content = sendContent.getText().toString();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
            	JSON = myApp.getAppApi().msgSend(postMsg);	// 提交数据
                return null;
            }
            @Override
            protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("正在提交数据");
				progressDialog.show();    		    	
            }
            @Override
            protected void onPostExecute(Void aVoid) {
            	// The dialog is dismissed first, so it never stays up after the request ends.
            	if (progressDialog.isShowing()) {
        		    progressDialog.dismiss();
        		}
        		// 规范返回数据
        		if (JSON == null) {
        			// On failure the activity stays open with the input kept, so the user can
        			// submit again.
        			Util.alert(context, "无法连接到服务器，请重试");
        		} else {
        			// 发生错误
        			if (myApp.getAppApi().check(JSON) != null) {
        				Util.toast(context, myApp.getAppApi().check(JSON));
        			} else {
	    		    	Util.toast(context, "发布成功");
	    		    	// 返回成功结果并关闭
	    		    	Intent intent = new Intent();
	    		    	// The intent carries no data; the caller can learn only from RESULT_OK
	    		    	// that a send succeeded.
	    		    	setResult(RESULT_OK,intent);
	    		    	finish();
        			}
        		}
            }
        };
        // 开始执行
        task.execute();
	}
	

	
}
