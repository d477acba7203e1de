/*
 * Shows a search screen with one keyword box and two buttons that each open a results screen. Both
 * buttons trim the typed text, check it against the same length rule, and pass it on under the
 * "kw" intent extra. The left navigation button closes the screen.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class Search extends Activity {
	private JSONObject JSON;
	private ProgressDialog progressDialog;
	private MyApp myApp;
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept as a Context so that the anonymous click listeners below can build
		// toasts and intents with it.
		this.context=this;
		myApp=(MyApp) getApplication();
		setContentView(R.layout.search);
		setNav();
		
		initViews();
	}
	
	private void setNav(){
		TextView title=(TextView)findViewById(R.id.nav_text);
		title.setText("搜索");
		Button leftBtn=(Button)findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initViews() {
		// Declared final so both button listeners can read the current text when clicked, not when
		// they are set up.
		final TextView searchKW=(TextView)findViewById(R.id.search_kw);
		Button searchBBS=(Button)findViewById(R.id.search_bbs);
		Button searchPAI=(Button)findViewById(R.id.search_pai);
		
		searchBBS.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String kw=searchKW.getText().toString().trim();
				// Keywords shorter than two characters after trimming are rejected here, before
				// any search screen opens; the auction button below applies the same rule.
				if(kw.length()<2){
					Util.toast(context, "关键字太短");
					return;
				}
				Intent intent = new Intent(context,SearchBBS.class);
				// SearchBBS reads this extra back with getStringExtra("kw"), so the key must match
				// there.
				intent.putExtra("kw", kw);
				startActivity(intent);
			}
		});
		searchPAI.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String kw=searchKW.getText().toString().trim();
				if(kw.length()<2){
					Util.toast(context, "关键字太短");
					return;
				}
				Intent intent = new Intent(context,SearchPAI.class);
				intent.putExtra("kw", kw);
				startActivity(intent);
			}
		});
	}
}
