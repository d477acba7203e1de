/*
 * Lists recent threads from people the given uid follows, fetched page by page. onCreate shows the
 * loading layout and starts loadRows. Its AsyncTask stores the reply in JSON for onPostExecute,
 * which builds the list layout on the first good reply or shows a reload button if that first
 * request fails. Further pages come from the list's load-more callback and are appended to the
 * same rows list; tapping a thread opens its posts by tid.
 */
package com.fentanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.adapter.ThreadListAdapter;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyFollow extends Activity {

    private Context context;
    private MyApp myApp;

    private ThreadListAdapter adapter;
    private List<BaseThread> rows;
    /**
     * Page to ask for next. It is overwritten from the reply's pageinfo and then incremented, so
     * it never moves on a failure.
     */
    private int page;
    private int totalPage;
    /**
     * False while only the loading layout is present; rows, adapter and threadList are built when
     * it flips to true.
     */
    private Boolean isInit = false;

    private int uid = 0;
    /**
     * Filled by doInBackground and read by onPostExecute of the same task; null there means the
     * request failed.
     */
    private JSONObject JSON;

    private XListView threadList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        myApp = (MyApp) this.getApplication();
        setContentView(R.layout.loading);

        uid = this.getIntent().getIntExtra("uid", 0);

        page = 1;
        totalPage = 1;

        loadRows();
    }

    /**
     * Works on the loading layout's views only, which is why it is only used before initViews has
     * swapped layouts.
     */
    private void setReload() {
        final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
        final Button loadingReload = (Button) findViewById(R.id.loading_reload);
        loadingReload.setVisibility(View.VISIBLE);
        loadingTips.setText("加载失败");
        loadingReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingReload.setVisibility(View.GONE);
                loadingTips.setText("加载中");
                loadRows();
            }
        });
    }

    private void setNav() {
        TextView navText = (TextView) findViewById(R.id.nav_text);
        navText.setText("好友新帖");
        Button navBtn = (Button) findViewById(R.id.nav_left_btn);
        navBtn.setVisibility(View.VISIBLE);
        navBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFollow.this.finish();
            }
        });
    }

    private void initViews() {
        setContentView(R.layout.my_follow);

        setNav();

        threadList = (XListView) findViewById(R.id.thread_list);
        rows = new ArrayList<BaseThread>();
        adapter = new ThreadListAdapter(this, rows);
        threadList.addFooter();
        threadList.setAdapter(adapter);
        threadList.loadMore(new XListView.LoadMore() {
            @Override
            public void doLoadMore() {
                loadRows();
            }
        });
        threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The null check skips positions that have no item behind them.
                BaseThread row = (BaseThread) parent.getItemAtPosition(position);
                if (row != null) {
                    Intent intent = new Intent(context, PostList.class);
                    intent.putExtra("tid", row.getTid());
                    startActivity(intent);
                }
            }
        });
    }
    
    private void loadRows() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... unused) {
                JSON = myApp.getAppApi().getMyFollows(uid,page);
                return (null);
            }

            @Override
            protected void onPostExecute(Void unused) {
                // On failure before the list exists, the reload button appears; once the list is
                // shown, endLoadMore(0) keeps paging available to retry the same page.
                if(JSON == null) {
                    if(!isInit) {
                        setReload();
                    } else {
                        threadList.endLoadMore(0);
                    }
                } else {
                    if(!isInit) {
                        isInit = true;
                        // Creates rows and the adapter, which the code below depends on.
                        initViews();
                    }
                    // A non-null result from check is an error text. It is toasted and no rows are
                    // added.
                    if(myApp.getAppApi().check(JSON) != null) {
                        Toast.makeText(context,myApp.getAppApi().check(JSON),Toast.LENGTH_LONG).show();
                    } else {
                        List<BaseThread> addRows = BaseThread.decodeList(BaseThread.getArray(JSON, "rows"));
                        com.fentanix.app.bean.BasePageinfo pageInfo = com.fentanix.app.bean.BasePageinfo.decode(com.fentanix.app.bean.BasePageinfo.getObject(JSON, "pageinfo"));
                        // Example: a reply saying page 1 of 1 appends its rows, calls
                        // endLoadMore(1) since 1 >= 1, and leaves page at 2.
                        totalPage = pageInfo.getTotalpage();
                        page = pageInfo.getPage();
                        rows.addAll(addRows);
                        adapter.notifyDataSetChanged();
                        if(page >= totalPage) {
                            threadList.endLoadMore(1);
                        } else {
                            threadList.endLoadMore(0);
                        }
                        page ++;
                    }
                }
            }
        }.execute();
    }
}
