/*
 * Shows an about page: the loading layout appears first, a background task fetches the about JSON
 * from the app API, and on success the screen switches to the about layout and renders the
 * "content" field as HTML in a WebView. When the fetch returns null before the page was ever
 * shown, a reload button is offered that repeats the fetch. The isInit flag makes the layout
 * switch happen once, and setNav is re-run after each setContentView because the nav views belong
 * to the new layout.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class About extends Activity {
	private MyApp myApp;
	private Context context;
	/**
	 * Becomes true once the about layout is inflated, so later successful loads reuse aboutHtml
	 * instead of inflating again.
	 */
	private Boolean isInit = false;
	private JSONObject JSON;

	private String content = "";
	private WebView aboutHtml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.myApp = (MyApp) this.getApplication();

		this.setContentView(R.layout.loading);

		// Binds to the nav views of the loading layout; initViews calls it again after replacing
		// the layout.
		this.setNav();

		this.loadRows();
	}

	private void setReload() {
		final TextView loadingTips = (TextView) this.findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) this.findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");

		loadingReload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});
	}

	private void setNav() {
		TextView navText = (TextView) this.findViewById(R.id.nav_text);
		navText.setText("关于我们");

		Button leftBtn = (Button) this.findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				About.this.finish();
			}
		});
	}

	private void initViews() {
		this.setContentView(R.layout.about);
		this.setNav();

		aboutHtml = (WebView) this.findViewById(R.id.about_html);
	}

	private void loadRows() {
		new AsyncTask<Integer, Integer, Void>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Integer ... param) {
				// Runs off the main thread; the result travels through the JSON field to
				// onPostExecute on the main thread.
				JSON = myApp.getAppApi().getAbout();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (JSON == null) {
					if (!isInit) {
						setReload();
					}
				} else {
					if (!isInit) {
						isInit = true;
						initViews();
					}

					try {
						// If the key is missing the exception is only printed and content keeps
						// its previous value, which is empty on the first load, so the WebView
						// shows an empty page.
						content = JSON.getString("content");
					} catch (Exception e) {
						e.printStackTrace();
					}

					aboutHtml.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
				}
			}
		}.execute();
	}
}
