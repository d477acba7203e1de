/*
 * Shows one system message, chosen by the "id" intent extra. The screen starts on the loading
 * layout while loadRows fetches the message in the background; a failure before the first success
 * shows a retry button. The first successful response switches to the msg_sys_show layout and
 * builds the views once. The decoded message is then shown in a WebView as header, message and
 * footer HTML. Results that arrive after the activity is finishing are dropped.
 */
package com.fentanix.app;

import android.app.Activity;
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

import com.fentanix.app.bean.BaseMsgSys;
import com.fentanix.app.common.HtmlTpl;

import org.json.JSONObject;

/**
 * 系统消息
 */
public class MsgSysShow extends Activity {

	private Context context;
	private MyApp myApp;
	private int id;
	private BaseMsgSys row;
	private JSONObject JSON;
	private WebView webView;
	private Boolean isInit = false;
	private HtmlTpl htmlTpl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        myApp = (MyApp) this.getApplication();
        setContentView(R.layout.loading);

        // Defaults to 0 when the extra is missing; the value goes to the API unchanged.
        id = getIntent().getIntExtra("id", 0);

        htmlTpl = new HtmlTpl(myApp);
        // Sets up the nav on the loading layout; initViews repeats this because the new layout
        // replaces these views.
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
				// The button hides itself before retrying, so repeated taps do not start
				// overlapping requests.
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
		setContentView(R.layout.msg_sys_show);
		setNav();
		webView = (WebView) findViewById(R.id.msg_sys_html);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setWebViewClient(new WebViewClient());
		// Returning true consumes long presses, so the WebView's default long-press handling does
		// not run.
		webView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	
	@Override
	protected void onDestroy() {
		// webView is assigned only in initViews, so it is null if no load succeeded.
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
            	// The background result goes into the shared JSON field for onPostExecute to read.
            	JSON = myApp.getAppApi().getMsgSysShow(params[0]);
                return null;
            }
            @Override
            protected void onPreExecute() {}
            @Override
            protected void onPostExecute(Void result) {
        		// 页面已关闭
        		if (isFinishing()) {
        			return;
        		}
        		// 加载失败
        		if (JSON == null) {
        			// 如果未初始化，显示可刷新
        			if (!isInit) {
        				// After init, a failed reload does nothing and the shown message stays.
        				setReload();
        			}
        			
        		} else {
        			if (!isInit) {
        				isInit = true;
        				initViews();
        			}
        			// Reads the single message from the response's "row" object.
        			row = BaseMsgSys.decode(BaseMsgSys.getObject(JSON,"row"));	// 详情数据
        			String html = htmlTpl.getHeader()+htmlTpl.getMsgSys(row)+htmlTpl.getFooter();
        		    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 
        		}
            }
		};
		// 开始执行
        task.execute(id);
	}

	

	
}
