/*
 * Shows one private-message conversation, chosen by the "mcid" intent extra, and lets the user
 * reply to it. The screen starts on the loading layout while loadRows fetches the conversation on
 * a background task. The first successful response switches to the msg_list layout, where a
 * WebView shows the messages as HTML built from a header, the message rows and a footer.
 * submitReply posts the reply text with the same mcid and, on success, clears the input and calls
 * loadRows again. Both background tasks write the shared JSON field, which onPostExecute then
 * reads on the UI thread.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.bean.BaseMsg;
import com.fentanix.app.bean.PostMsg;
import com.fentanix.app.common.HtmlTpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 站内信
 */
public class MsgList extends Activity {

	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	/**
	 * Defaults to 0 when the extra is missing; both the fetch and the reply send this value
	 * unchanged.
	 */
	private int mcid;		// 站内信会话ID
	private int page;
	private int totalPage;
	private List<BaseMsg> rows;
	private JSONObject JSON;
	private WebView webView;
	/**
	 * Becomes true once, on the first non-null response, and stays true. It decides whether a
	 * failure shows the retry UI and whether the views still have to be built.
	 */
	private Boolean isInit = false;
	private HtmlTpl htmlTpl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        myApp = (MyApp) this.getApplication();
        setContentView(R.layout.loading);

        mcid = getIntent().getIntExtra("mcid", 0);
        page = 1;
        rows = new ArrayList<BaseMsg>();
        htmlTpl = new HtmlTpl(myApp);
        // This runs against the loading layout, so that layout must contain the nav views.
        // initViews calls it again because setContentView replaces the views that carry these
        // listeners.
        setNav();
        loadRows();
	}


	// 重新加载按钮
	private void setReload() {
		// Each failure sets a new click listener, which replaces the old one. The button hides
		// itself before retrying, so repeated taps cannot start overlapping loads.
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
		navText.setText("站内消息");
		Button navLeftBtn = (Button) findViewById(R.id.nav_left_btn);
		navLeftBtn.setVisibility(View.VISIBLE);
		navLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		Button navRightBtn = (Button) findViewById(R.id.nav_right_btn);
		navRightBtn.setText("刷新");
		// Refetches the whole conversation. It works before and after init, because loadRows
		// chooses its UI path from isInit.
		navRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadRows();
			}
		});
	}

	
	/* 初始化页面组件元素 */
	private void initViews() {
		setContentView(R.layout.msg_list);
		// The new layout has new nav buttons, so their text and listeners must be set again.
		setNav();
		webView = (WebView) findViewById(R.id.msg_list_html);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setWebViewClient(new WebViewClient());
		// Returning true consumes the long press, so the WebView's default long-press handling
		// never runs.
		webView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
		/* 回复 */
		Button replySubmit = (Button) findViewById(R.id.reply_submit);
		replySubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submitReply();
			}
		});
	}

	
	@Override
	protected void onDestroy() {
		// webView stays null if no load ever succeeded, because only initViews assigns it.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}	

	
	/* 加载内容 */
	private void loadRows() {
		AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Integer... params) {
            	// Runs off the UI thread and leaves its result in the shared JSON field for
            	// onPostExecute.
            	JSON = myApp.getAppApi().getMsgShow(params[0]);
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
        				// After init, a failed refresh shows nothing and leaves the current page
        				// as it is.
        				setReload();
        			}
        			
        		} else {
        			if (!isInit) {
        				isInit = true;
        				initViews();
        			}
        			// check returns an error message for a failed response and null for success.
        			// It is called twice: once to test the response and once to show the message.
        			if (myApp.getAppApi().check(JSON) != null) {
        				Util.toast(context, myApp.getAppApi().check(JSON));
        			} else {
            			// Replaces the list instead of appending to it, because each load returns
            			// the whole conversation.
            			rows = BaseMsg.decodeList(BaseMsg.getArray(JSON,"rows"));	// 行数据
            			String html = htmlTpl.getHeader()+htmlTpl.getMsgs(rows)+htmlTpl.getFooter();
            		    // A null base URL means the HTML has no page origin for resolving relative
            		    // links.
            		    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 			
        			}
        		}
            }
		};
		// 开始执行
        task.execute(mcid);
	}

	
	/* 提交回复 */
	private void submitReply() {
		// 数据赋值
		final PostMsg postMsg = new PostMsg();
		postMsg.mcid = mcid;
		final TextView replyContent = (TextView) findViewById(R.id.reply_content);
		// The text is read when the button is tapped, before the task starts. Empty input is sent
		// as an empty string.
		postMsg.content = replyContent.getText().toString();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
            	JSON = myApp.getAppApi().msgReply(postMsg);	// 提交数据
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
            	// The dialog is dismissed before any branch runs, so it never stays up after the
            	// request ends.
            	if (progressDialog.isShowing()) {
        		    progressDialog.dismiss();
        		}
        		// 规范返回数据
        		if (JSON == null) {
        			Util.alert(context, "无法连接到服务器，请重试");
        		} else {
        			// 发生错误
        			if (myApp.getAppApi().check(JSON) != null) {
        				Util.toast(context, myApp.getAppApi().check(JSON));
        			} else {
	    		    	Util.toast(context, "回复成功");
	    		    	// The input is cleared only on success, so after a failure the user can
	    		    	// resend the same text.
	    		    	replyContent.setText("");		// 重置回复框
	    		    	loadRows();  // 刷新
        			}
        		}
            }
        };
        // 开始执行
        task.execute();
	}
	
	
}
