/*
 * Shows a login form, sends the entered username and password to the app API on a background
 * thread, and on success stores the returned user and auth cookie in the application object before
 * closing. onCreate sets the layout, then setNav and initViews wire the back, submit and register
 * buttons. doLogin fills the shared JSON field in doInBackground and reads it in onPostExecute. A
 * missing reply, a server message from check, or a uid of zero or less keeps the screen open, and
 * the last case also clears any saved login.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseUser;

import org.json.JSONObject;

public class Login extends Activity{

	private Context context;
    private MyApp myApp;
    
    /**
     * Holds the reply of the latest login request. It is written on the worker thread and read
     * only in onPostExecute, which runs after that.
     */
    private JSONObject JSON;
    
    private ProgressDialog progressDialog;
    
	@Override  
	public void onCreate(Bundle savedInstanceState) {    
	    super.onCreate(savedInstanceState);
	    
	    context = this;
	    myApp = (MyApp)getApplication();
	    
	    this.setContentView(R.layout.login);
	    
	    setNav();
	    
	    initViews();
	       
	}
	
   /**
    * 设置top导航
    */
	
	private void setNav(){
		
		TextView nav_text = (TextView) this.findViewById(R.id.nav_text);
		nav_text.setText("登录");
		
		Button nav_left_btn = (Button) this.findViewById(R.id.nav_left_btn);
		nav_left_btn.setVisibility(Button.VISIBLE);
		nav_left_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();

            }
        });
		
	}
	
	/**
	 * 页面初始化
	 */
	
	private void initViews(){
		
		Button login_submit = (Button) this.findViewById(R.id.login_submit);
		Button login_register = (Button) this.findViewById(R.id.login_register);
		
		login_submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	doLogin();

            }
        });
		
		login_register.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	doRegister();

            }
        });
		
	}
	
	/**
	 * 登录
	 */
	
	private void doLogin(){
		
		EditText login_username = (EditText) this.findViewById(R.id.login_username);
		EditText login_password = (EditText) this.findViewById(R.id.login_password);
		
		// The username is trimmed but the password is sent exactly as typed, so leading or
		// trailing spaces in a password still count.
		String username = login_username.getText().toString().trim();
		String password = login_password.getText().toString();
		
		new AsyncTask<String, Void, Void>() {

            protected Void doInBackground(String... params) {

                JSON = myApp.getAppApi().login(params[0], params[1]);

                return null;

            }

            protected void onPreExecute() {
            	
                // Kept in a field so onPostExecute can dismiss it; a new dialog is created on each
                // submit.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("正在登录");
                progressDialog.show();
                
            }

            @SuppressWarnings("deprecation")
			protected void onPostExecute(Void result) {

                if (progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }
                
                // A null reply is treated as a connection failure, separate from an error the
                // server reports.
                if(JSON == null){
                	
                	Util.alert(context, "无法连接到服务器");

                }else{
                	
                	// check returns a message when the reply carries an error and null otherwise;
                	// it is called a second time to get the text shown.
                	if(myApp.getAppApi().check(JSON) != null){
                		
                		Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                		
                	}else{
                		
                		BaseUser userinfo = BaseUser.decode(BaseUser.getObject(JSON, "userinfo"));
                		
                		String cookie = "";
                		// If "fentanix_auth" is absent, the exception is only logged and the cookie
                		// stays empty. Login still proceeds on the uid.
                		try{
                			cookie = JSON.getString("fentanix_auth");
    					}catch(Exception e){
    						
    						e.printStackTrace();
    					}
                		
                		// Only a positive uid counts as logged in. A decoded uid of 0 falls to the
                		// else branch and clears any stored login.
                		if(userinfo.getUid() > 0){
                			userinfo.setCookie(cookie);
            				myApp.saveLogin(userinfo);
                			// Closing returns to the previous screen; Main rereads the user in its
                			// onResume when it comes back to the front.
                			finish();
                		}else{
                			myApp.clearLogin();
                			Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();
                		}
                		
                	}

                }

            }

        }.execute(username, password);
		
	}
	
	/**
	 * 注册
	 */
	
	private void doRegister(){
		
		Util.alert(context, "请通过园地官方网站(www.forum-site.example)进行注册");

	}
	
}
