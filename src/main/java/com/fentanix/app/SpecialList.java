/*
 * Loads the whole list of specials in one unpaged request and shows it, keeping a loading screen
 * with a retry button until a request succeeds. Tapping a special opens SpecialShow with the
 * special's name and id as extras.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fentanix.app.adapter.SpecialListAdapter;
import com.fentanix.app.bean.BaseSpecial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpecialList extends Activity {
	
	private Context context;
	private MyApp myApp;
	private ProgressDialog progressDialog;
	private JSONObject JSON;
	
	/**
	 * Assigned only in initViews, so it stays null until the first successful load.
	 */
	private List<BaseSpecial> rows;
	private ListView specialList;
	private SpecialListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		myApp = (MyApp)getApplication();
		setContentView(R.layout.loading);
		setNav();
		loadRows();
	}
	
	private void setReload() {
		final TextView loadingTips = (TextView)findViewById(R.id.loading_tips);
		final Button loadingReload = (Button)findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");
		loadingReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				loadRows();
			}
		});
	}
	
	private void setNav() {
		TextView tv = (TextView)findViewById(R.id.nav_text);
		tv.setText("专场拍卖");
		Button leftBtn = (Button)findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initViews() {
		setContentView(R.layout.special_list);
		setNav();
		
		// Each successful load runs initViews again, rebuilding the layout, the list and the
		// adapter around a new empty list.
		rows = new ArrayList<BaseSpecial>();
		specialList = (ListView)findViewById(R.id.special_list);
		adapter = new SpecialListAdapter(context, rows);
		specialList.setAdapter(adapter);
		specialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is read straight from rows by position, which relies on this plain
				// ListView having no header rows to shift positions.
				BaseSpecial row = rows.get(position);
				Intent intent = new Intent(context, SpecialShow.class);
				intent.putExtra("navName", row.getSpname());
				intent.putExtra("spid", row.getSpid());
				startActivity(intent);
			}
		});
	}
	
	private void loadRows() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread; a null result is treated as a failed request.
				JSON = myApp.getAppApi().getSpecialList();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(JSON==null) {
					// The retry button calls loadRows again, so the user can repeat a failed
					// request without leaving the screen.
					setReload();
				} else {
					initViews();
					List<BaseSpecial> addRows = BaseSpecial.decodeList(BaseSpecial.getArray(JSON, "rows"));
					// The list is already empty after initViews, so clearing it here only matters
					// if the call order changes.
					rows.clear();
					rows.addAll(addRows);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
}
