/*
 * Shows the signed-in user's personal centre screen: it sends a user with uid 0 to Login, then
 * wires each button to the screen it opens, passing the current uid or an order type where the
 * target needs one. The version check runs on an AsyncTask whose background step stores the server
 * reply in the shared JSON field and whose UI step reads it back. That reply decides between an
 * error alert, an "up to date" alert, or an update dialog that hands the download URL and version
 * to Update. Logging out clears the login held by MyApp and closes the screen.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentanix.app.bean.BaseVersionInfo;
import com.fentanix.app.common.Update;

import org.json.JSONObject;

public class Ucp extends Activity{
	
	private Context context;
	private MyApp myApp;
	/**
	 * Written by checkVersion's background step and read by its onPostExecute; AsyncTask runs the
	 * two in that order, so the UI step sees the reply of the same run.
	 */
	private JSONObject JSON;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the same check; the button can
	 * start a new check, which replaces this reference.
	 */
	private ProgressDialog progressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		myApp = (MyApp)this.getApplication();
		
		// A uid of 0 means nobody is signed in, so the Login screen is started and this one is
		// finished.
		if(myApp.getUserInfo().getUid()==0){
			Intent intent = new Intent(context,Login.class);
			startActivity(intent);
			finish();
		}
		
		// Every later findViewById call in setNav and initViews depends on this layout having been
		// set first.
		setContentView(R.layout.ucp);	
		
		setNav();
		
		initViews();
	}
	
	private void setNav()
	{
		// The title bar comes from the shared nav views in the layout; the left button is made
		// visible and closes this screen.
		TextView tv = (TextView)findViewById(R.id.nav_text);
		tv.setText("个人中心");
		Button leftBtn = (Button)findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Ucp.this.finish();
			}
		});
	}
	
	/**
	 * Binds every button in the ucp layout to its action.
	 */
	private void initViews(){
		Button orderBuy = (Button)findViewById(R.id.order_buy);
		Button orderSell = (Button)findViewById(R.id.order_sell);
		Button myThread = (Button)findViewById(R.id.my_thread);
		Button myPost = (Button)findViewById(R.id.my_post);
		Button myFav = (Button)findViewById(R.id.my_fav);
		Button myFollow = (Button)findViewById(R.id.my_follow);
		
		orderBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,OrderList.class);
				// OrderList receives the same activity for both buttons, and the "orderType" extra
				// ("orderBuy" or "orderSell") is the only thing that tells them apart.
				intent.putExtra("orderType", "orderBuy");
				startActivity(intent);
			}
		});
		
		orderSell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,OrderList.class);
				intent.putExtra("orderType", "orderSell");
				startActivity(intent);
			}
		});
		
		myThread.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyThread.class);
				// The uid is read from MyApp when the button is clicked, not when the listener is
				// bound.
				intent.putExtra("uid", myApp.getUserInfo().getUid());
				startActivity(intent);
			}
		});
		
		myPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyPost.class);
				intent.putExtra("uid", myApp.getUserInfo().getUid());
				startActivity(intent);
			}
		});
		
		myFav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyFav.class);
				intent.putExtra("uid", myApp.getUserInfo().getUid());
				startActivity(intent);
			}
		});
		
		myFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MyFollow.class);
				intent.putExtra("uid", myApp.getUserInfo().getUid());
				startActivity(intent);
			}
		});
		
		Button mcList = (Button)findViewById(R.id.mc_list);
		Button msgSysList = (Button)findViewById(R.id.msg_sys_list);
		Button geoList = (Button)findViewById(R.id.geo_list);
		
		mcList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,McList.class);
				startActivity(intent);
			}
		});
		
		msgSysList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,MsgSysList.class);
				startActivity(intent);
			}
		});
		
		geoList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		
		Button ucpCheckVersion = (Button)findViewById(R.id.ucp_check_version);
		Button ucpAbout = (Button)findViewById(R.id.ucp_about);
		Button ucpLogout = (Button)findViewById(R.id.ucp_logout);
		
		ucpCheckVersion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The version check is started from the click rather than from onCreate, so
				// nothing is fetched until the user asks.
				checkVersion();
			}
		});
		
		ucpAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,About.class);
				startActivity(intent);
			}
		});
		
		ucpLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// MyApp drops the stored login before finish, so this screen is not left open for
				// a signed-out user.
				myApp.clearLogin();
				finish();
			}
		});
	}
	
	/**
	 * Runs myApp's checkVersion call off the UI thread and shows a non-cancelable progress dialog
	 * while it waits.
	 */
	private void checkVersion()
	{
		new AsyncTask<Integer, Integer, Void>() {
			@Override
			protected Void doInBackground(Integer... arg0) {
				JSON = myApp.getAppApi().checkVersion();
				return null;
			}
			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("正在检测");
				progressDialog.show();
			}
			@Override
			protected void onPostExecute(final Void result) {
				// The dialog is dismissed only when it is still showing, before either result path
				// runs.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A null reply is treated as a connection failure, and no version data is decoded.
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器，请重试");
				} else {
					// Example: if the "versionInfo" object carries verCode 12 and Util.verCode is
					// 11, the update dialog is shown; if both are 11, the comparison is false and
					// the "latest version" alert appears instead.
					final BaseVersionInfo versionInfo = BaseVersionInfo.decode(BaseVersionInfo.getObject(JSON,"versionInfo"));
					if(versionInfo.getVerCode() > Util.verCode)
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setTitle("发现新版本");
						alertDialog.setMessage(versionInfo.getDscr());
						alertDialog.setPositiveButton("更新", new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								// The positive button passes the URL and version string from the
								// decoded info to Update.download; the negative button has no
								// listener and only closes the dialog.
								Update update = new Update(context,myApp);
								update.download(versionInfo.getUrl(),
										versionInfo.getVersion());	
							}							
						});
						alertDialog.setNegativeButton("取消", null);
						alertDialog.show();						
					}
					else
					{
						Util.alert(context, "已经是最新版本");
					}
				}
			}
		}.execute();
	}
}
