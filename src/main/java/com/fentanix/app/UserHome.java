/*
 * Shows a user's public profile for the uid passed in the intent. It starts on the loading layout,
 * fetches the profile on an AsyncTask, and swaps to the user_home layout on the first reply that
 * is not null, or offers a reload button if the first fetch fails. showView then fills the views
 * from the decoded BaseUserExt, adds one row per extra credit, and binds buttons to that user's
 * threads, posts and message form.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseUserExt;
import com.fentanix.app.common.ImgLoader;

import org.json.JSONObject;

public class UserHome extends Activity {

	private Context context;
	private MyApp myApp;

	private JSONObject JSON;
	/**
	 * Set on the first reply that is not null so that initViews swaps the layout only once; later
	 * failures then leave the current layout as it is.
	 */
	private Boolean isInit = false;
	private int uid = 0;
	private BaseUserExt userExt;
	private String navName = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		myApp = (MyApp) this.getApplication();

		setContentView(R.layout.loading);
		
		// A missing "uid" extra falls back to 0 and is passed to getUserHome unchanged.
		uid = this.getIntent().getIntExtra("uid", 0);
		
		loadRows();
	}
	
	/**
	 * Only valid while the loading layout is shown; the button hides itself, resets the tip text
	 * and runs loadRows again.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});
	}

	private void setNav() {
		TextView tv = (TextView) findViewById(R.id.nav_text);
		// Until showView assigns a name, navName still holds its initial empty string and the
		// default title is shown.
		tv.setText(navName==""?"个人主页":navName);
		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UserHome.this.finish();
			}
		});
	}

	/**
	 * Swaps the loading layout for user_home, so the nav views are looked up again in the new
	 * layout.
	 */
	private void initViews() {
		setContentView(R.layout.user_home);
		
		setNav();
	}


	private void loadRows() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				JSON = myApp.getAppApi().getUserHome(uid);
				return null;
			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(final Void unused) {
				if (JSON == null) {
					// A failed fetch only shows the reload option before the first success; after
					// that nothing changes on screen.
					if (!isInit) {
						setReload();
					}
				} else {
					if (!isInit) {
						isInit = true;
						initViews();
					}
					
					// The layout has already been switched at this point, so an error from check
					// leaves the user_home layout unfilled and only shows a toast.
					if (myApp.getAppApi().check(JSON) != null) {
						Toast.makeText(context,myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
					} else {
						userExt = BaseUserExt.decode(BaseUserExt.getObject(JSON, "userExt"));
						showView();
					}
				}
			}
		}.execute();
	}
	
	private void showView(){
		
		// Example: username "alice" makes the title "alice的个人主页".
		navName = userExt.username + "的个人主页";
		setNav();
		
		ImageView userAvatar = (ImageView) findViewById(R.id.user_avatar);		
		TextView userUsername = (TextView) findViewById(R.id.user_username);
		
		TextView userThreads = (TextView) findViewById(R.id.user_threads);
		TextView userPosts = (TextView) findViewById(R.id.user_posts);
		TextView userCredits = (TextView) findViewById(R.id.user_credits);
		
		TextView userGname = (TextView) findViewById(R.id.user_gname);
		TextView userDigests = (TextView) findViewById(R.id.user_digests);
		TextView userRegtime = (TextView) findViewById(R.id.user_regtime);
		TextView userLastTimestamp = (TextView) findViewById(R.id.user_last_timestamp);
		
		LinearLayout creditBox = (LinearLayout) findViewById(R.id.credit_box);
		LinearLayout signatureBox = (LinearLayout) findViewById(R.id.signature_box);
		TextView userSignature = (TextView) findViewById(R.id.user_signature);
		final Button hisThread = (Button) findViewById(R.id.his_thread);
		final Button hisPost = (Button) findViewById(R.id.his_post);
		final Button hisSend = (Button) findViewById(R.id.his_send);
		
		// The avatar URL is stored as the view tag before ImgLoader.setImage is called with the
		// view.
		userAvatar.setTag(userExt.avatar);
		ImgLoader.setImage(userAvatar);
		userUsername.setText(userExt.username);
		
		userThreads.setText("主题："+userExt.threads);
		userPosts.setText("帖子："+userExt.posts);
		userCredits.setText("积分："+userExt.credits);
		
		userGname.setText(userExt.gname);
		userDigests.setText(userExt.digests);
		userRegtime.setText(Util.getDate(userExt.regtime,"yyyy-MM-dd"));
		userLastTimestamp.setText(Util.getDate(userExt.lastTimestamp,"yyyy-MM-dd"));

		
		// The signature box is made visible only when the signature is not empty; otherwise it
		// keeps its layout visibility.
		if(!userExt.signature.isEmpty()){
			signatureBox.setVisibility(LinearLayout.VISIBLE);
			userSignature.setText(userExt.signature);
		}
		
		// Clearing creditBox first keeps rows from piling up if showView runs again.
		creditBox.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		// Each key of extCredits becomes one inflated row showing "name：value", in the map's
		// iteration order.
		for (String creditname:userExt.extCredits.keySet())
		{
			String extcredit = userExt.extCredits.get(creditname);
			
			View view = inflater.inflate(R.layout.user_home_item, null);
			
			TextView userCreditname = (TextView) view.findViewById(R.id.user_creditname);
			TextView userExtcredit = (TextView) view.findViewById(R.id.user_extcredit);
			
			userCreditname.setText(creditname+"：");
			userExtcredit.setText(extcredit);

			creditBox.addView(view);
		}
		
		hisThread.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyThread.class);
				// The buttons pass the uid decoded from the reply, not the uid from the intent.
				intent.putExtra("uid", userExt.uid);
				startActivity(intent);
			}
		});
		
		hisPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyPost.class);
				intent.putExtra("uid", userExt.uid);
				startActivity(intent);
			}
		});
		
		hisSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MsgSend.class);
				intent.putExtra("username", userExt.username);
				startActivity(intent);
			}
		});
	}
}
