/*
 * Shows a paged list of message items from the app API, with pull-to-refresh and load-more.
 * onCreate shows a loading layout and calls loadRows. The first reply switches to the list layout
 * through initViews, and later calls append the next page. refreshRows fetches page 1 again and
 * prepends only rows whose mcid is not listed yet. Opening an item or the send screen uses
 * startActivityForResult, and a RESULT_OK return runs refreshRows.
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
import android.widget.TextView;

import com.fentanix.app.adapter.McListAdapter;
import com.fentanix.app.bean.BaseMc;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class McList extends Activity{

	private Context context;
    private MyApp myApp;
    
    private JSONObject JSON;
    
    private XListView mcList;
    /**
     * isInit stays false until a reply arrives. Before that, a failure shows the reload button.
     * After that, a failed load-more leaves load-more on, so scrolling again retries.
     */
    private Boolean isInit = false;
    /**
     * page is the next page to request; totalPage comes from the last reply's pageinfo.
     */
    private int page;
    private int totalPage;
    
    /**
     * Shared with the adapter, so additions appear once notifyDataSetChanged is called.
     */
    private List<BaseMc> rows;
    private McListAdapter adapter;
    
    private ProgressDialog progressDialog;
    
	@Override  
	public void onCreate(Bundle savedInstanceState) {    
	    super.onCreate(savedInstanceState);
	    
	    context = this;
	    myApp = (MyApp)getApplication();
	    
	    this.setContentView(R.layout.loading);
	    
	    page = 1;
	    totalPage = 1;
	    rows = new ArrayList<BaseMc>();
	    setNav();

	    loadRows();
	       
	}
	
	/**
	 * 加载失败
	 */
	
	private void setReload(){
		
		// These views belong to the loading layout, so this is only reached before initViews
		// replaces it.
		final TextView loading_tips = (TextView) this.findViewById(R.id.loading_tips);
		final Button loading_reload = (Button) this.findViewById(R.id.loading_reload);
		
		loading_reload.setVisibility(Button.VISIBLE);
		loading_tips.setText("加载失败");
		loading_reload.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	loading_reload.setVisibility(Button.GONE);
            	loading_tips.setText("加载中");
            	
            	loadRows();

            }
        });
		
	}
	
   /**
    * 设置top导航
    */
	
	private void setNav(){
		
		TextView nav_text = (TextView) this.findViewById(R.id.nav_text);
		nav_text.setText("站内消息");
		
		Button nav_left_btn = (Button) this.findViewById(R.id.nav_left_btn);
		nav_left_btn.setVisibility(Button.VISIBLE);
		nav_left_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	finish();

            }
        });
		
		Button nav_right_btn = (Button) this.findViewById(R.id.nav_right_btn);
		nav_right_btn.setText("发信息");
		nav_right_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	Intent intent = new Intent(context, MsgSend.class);
                // Request code 0 is ignored in onActivityResult. A RESULT_OK return triggers a
                // refresh once the list has loaded.
                startActivityForResult(intent, 0);

            }
        });
	
	}
	
	/**
	 * 页面初始化
	 */
	
	private void initViews(){
		
		setContentView(R.layout.mc_list);
		// setContentView replaced the nav bar views, so their text and listeners are set again.
		setNav();
		
		mcList = (XListView) this.findViewById(R.id.mc_list);
		adapter = new McListAdapter(context, rows);

		mcList.addHeader();
		mcList.addFooter();
		
		mcList.setAdapter(adapter);
		
		mcList.refresh(new XListView.Refresh(){
			
			public void doRefresh() {
				
				refreshRows();
				
			}
			
		});
		
		mcList.loadMore(new XListView.LoadMore(){

			public void doLoadMore() {
				
				loadRows();
				
			}
			
		});
		
		mcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				BaseMc row = (BaseMc) parent.getItemAtPosition(position);

				if (row != null) {

					Intent intent = new Intent(context, MsgList.class);
					intent.putExtra("mcid", row.getMcid());
					startActivityForResult(intent, 0);

				}

			}

		});
		
	}
	
	/**
	 * 加载
	 */

	private void loadRows() {

		new AsyncTask<Integer, Integer, Void>() {

			protected Void doInBackground(Integer... params) {

				// Requests the page passed to execute, which is the value of page at the moment
				// loadRows was called.
				JSON = myApp.getAppApi().getMcList(params[0]);

				return null;

			}

			protected void onPreExecute() {

			}

			protected void onPostExecute(Void result) {
				
				if(JSON == null){
					
					if(!isInit){
						
						setReload();
						
					}else{
						
						// Load-more stays on, so scrolling again retries the page.
						mcList.endLoadMore(0);
						
					}
					
				}else{
					
					if(!isInit){
						
						isInit = true;
				
						// initViews runs before the reply is checked, so even an error reply moves
						// off the loading screen and leaves an empty list.
						initViews();
						
					}
					
					if(myApp.getAppApi().check(JSON) != null){

						Util.toast(context, myApp.getAppApi().check(JSON));
						mcList.endLoadMore(0);

					}else{
					
						List<BaseMc> addRows = BaseMc.decodeList(BaseMc.getArray(JSON, "rows"));
	
						BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
						totalPage = pageinfo.getTotalpage();
						// page is taken from the reply rather than the request, then incremented
						// below. Example: reply page 1 of totalPage 3 ends load-more with 0 and
						// sets page to 2; reply page 3 of 3 passes 1.
						page = pageinfo.getPage();
						
						rows.addAll(addRows);
						adapter.notifyDataSetChanged();
						
						if(page >= totalPage){
							
							mcList.endLoadMore(1);
							
						}else{
							
							mcList.endLoadMore(0);
							
						}
						
						page++;
					
					}
					
				}

			}

		}.execute(page);

	}
	
	/**
	 * 刷新
	 */

	private void refreshRows() {

		new AsyncTask<Integer, Integer, JSONObject>() {

			protected JSONObject doInBackground(Integer... params) {

				// Always page 1. The reply stays in a local parameter instead of the shared JSON
				// field, so a refresh does not overwrite a load-more reply in flight.
				return myApp.getAppApi().getMcList(1);

			}

			protected void onPreExecute() {

			}

			protected void onPostExecute(JSONObject JSON) {

				if(JSON != null){

					if(myApp.getAppApi().check(JSON) != null){

						Util.toast(context, myApp.getAppApi().check(JSON));

					}else{
						
						List<BaseMc> addRows = BaseMc.decodeList(BaseMc.getArray(JSON, "rows"));

						/*
						 * 过滤旧数据
						 */
						
						List<BaseMc> newRows = new ArrayList<BaseMc>();

						for(int i = 0; i < addRows.size(); i++){
							
							BaseMc addRow = addRows.get(i);
							Boolean isNew = true;
							
							// A linear scan for each fetched row, so the cost grows with the list
							// size times the page size.
							for(int j = 0; j < rows.size(); j++){
								
								if(addRow.getMcid() == rows.get(j).getMcid()){
									
									isNew = false;
									
									break;
									
								}
								
							}
							
							if(isNew){
								
								newRows.add(addRow);
								
							}
							
						}
						
						if(newRows.size() > 0){
							
							// Unseen rows go to the top in their server order. page is unchanged,
							// so load-more continues where it left off.
							rows.addAll(0, newRows);
							adapter.notifyDataSetChanged();
							
						}

					}
					
				}
				
				// Runs on every outcome, including a null or error reply, so the refresh indicator
				// always stops.
				mcList.endRefresh();

			}

		}.execute(1);

	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// isInit blocks a refresh before initViews has created mcList and the adapter. The request
		// code is not checked, so a RESULT_OK return from either MsgSend or MsgList counts.
		if(resultCode == RESULT_OK && isInit){
			
			refreshRows();
			
		}
		
	}
	
}
