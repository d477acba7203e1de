/*
 * Shows a paged list of buy or sell orders, chosen by the orderType extra and filtered by a status
 * that category buttons along the top change. loadRows fetches the page held in page for the
 * current status and appends it. Its first success replaces the loading layout through initViews
 * and builds the category buttons once through initTop. Reaching the bottom of the list calls
 * loadRows again. Tapping a category runs topClick, which resets page to 1 and replaces the rows
 * instead of appending them. After every load, page is moved one past the page the server reports,
 * and endLoadMore is told whether more pages remain.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentanix.app.adapter.OrderListAdapter;
import com.fentanix.app.bean.BaseOrder;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BaseStatus;
import com.fentanix.app.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderList extends Activity {
    private Context context;
    private MyApp myApp;
    /**
     * Becomes true on the first successful load. Until then a failure shows the retry screen
     * instead of touching orderList, which does not exist yet.
     */
    private Boolean isInit = false;
    /**
     * Keeps the category buttons from being added again on later loads.
     */
    private Boolean isInitTop = false;
    private JSONObject JSON;
    private ProgressDialog progressDialog;
    /**
     * Created once in onCreate and handed to the adapter in initViews. Later loads append to, or
     * clear and refill, this same object before calling notifyDataSetChanged.
     */
    private List<BaseOrder> rows;
    /**
     * Next page to request; after each successful response it becomes the server's page plus one.
     */
    private int page;
    private int totalPage;
    private OrderListAdapter adapter;
    private XListView orderList;
    private String orderType = "orderBuy";
    /**
     * Sent as the status argument of getOrderList; it stays -1 until a category button is tapped.
     */
    private int status = -1;
    private HorizontalScrollView topScrollView;
    private LinearLayout topScrollBox;
    private String navName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        myApp = (MyApp) getApplication();


        setContentView(R.layout.loading);

        orderType = getIntent().getStringExtra("orderType");
        // Any value other than orderBuy falls back to orderSell, so only these two order types are
        // ever requested.
        if(orderType.equals("orderBuy")){
            orderType = "orderBuy";
            navName = "买入成交";
        }else{
            orderType = "orderSell";
            navName = "卖出成交";
        }

        status = -1;

        page = 1;
        totalPage = 1;
        rows = new ArrayList<BaseOrder>();
        setNav();
        // This first request goes out with status -1 and page 1.
        loadRows();
    }

    private void setReload() {//加载失败重载
        final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
        final Button loadingReload = (Button) findViewById(R.id.loading_reload);
        loadingReload.setVisibility(View.VISIBLE);
        loadingTips.setText("加载失败");
        loadingReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingReload.setVisibility(View.GONE);
                loadingTips.setText("加载中");
                loadRows();
            }
        });
    }

    private void setNav() {
        TextView tv = (TextView) findViewById(R.id.nav_text);
        tv.setText(navName);

        Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    private void initViews() {

            //初始化视图
            setContentView(R.layout.order_buy);
            // setNav runs again because setContentView replaced the nav views it configured on the
            // loading layout.
            setNav();

            orderList = (XListView) findViewById(R.id.order_list);

            adapter = new OrderListAdapter(context, rows);
            orderList.addFooter();
            orderList.setAdapter(adapter);

            // Each time the list reports reaching its bottom, loadRows requests the page held in
            // page with the current status.
            orderList.loadMore(new XListView.LoadMore() {
                @Override
                public void doLoadMore() {//滚动到底部后自动加载事件
                    loadRows();
                }
            });
            orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {//列表项的点击事件
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    BaseOrder row = (BaseOrder) adapterView.getItemAtPosition(position);

                }
            });
            // These are looked up here, before initTop runs, because initTop adds buttons to
            // topScrollBox or hides topScrollView.
            topScrollView = (HorizontalScrollView) findViewById(R.id.top_scroll_view);
            topScrollBox = (LinearLayout) findViewById(R.id.top_scroll_box);

    }

    private void loadRows() {
        // The executed arguments arrive in order, so params[0] is status and params[1] is page,
        // matching execute(status, page) below.
        new AsyncTask<Integer, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Integer... params) {
                return myApp.getAppApi().getOrderList(orderType,params[0],params[1]);
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(JSONObject JSON) {
                // A failure before the first success offers a reload. After that, a failed page
                // load keeps the rows and leaves load-more on, so scrolling again retries.
                if (JSON == null) {//网络连接失败
                    if (!isInit) {
                        setReload();
                    } else {
                        orderList.endLoadMore(0);
                    }
                } else {
                    if (!isInit) {
                        isInit = true;
                        initViews();
                    }
                    // Categories are decoded on every load, but initTop builds buttons from them
                    // only on the first.
                    List<BaseStatus> categories = BaseStatus.decodeList(BaseStatus.getArray(JSON, "categories"));
                    List<BaseOrder> addRows = BaseOrder.decodeList(BaseOrder.getArray(JSON, "rows"));

                    BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
                    // The page number is taken from the server response rather than the request,
                    // so page tracks what was actually returned.
                    totalPage = pageinfo.getTotalpage();
                    page = pageinfo.getPage();

                    initTop(categories);//初始化top导航
                    rows.addAll(addRows);//维护元数据表

                    adapter.notifyDataSetChanged();

                    // Example: a response with page 2 and totalpage 3 passes 0 and sets page to 3;
                    // the next response, with page 3, passes 1 to mark the last page.
                    if (page >= totalPage) {
                        orderList.endLoadMore(1);
                    } else {
                        orderList.endLoadMore(0);
                    }
                    page++;
                }
            }
        }.execute(status,page);
    }

    private void initTop(List<BaseStatus> categories) {//初始化顶部分类导航
        if (!isInitTop) {//第一次才出现
            isInitTop = true;
            // An empty list hides the whole top bar, and because isInitTop is already set it is
            // never rebuilt.
            if (categories.size() == 0) {
                topScrollView.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < categories.size(); i++) {
                    Button button = new Button(context);
                    button.setGravity(Gravity.CENTER);
                    button.setBackgroundColor(Color.parseColor("#00000000"));
                    // The first button starts in the highlight colour and the rest in black;
                    // topClick moves the highlight afterwards.
                    button.setTextColor(Color.parseColor(i == 0 ? "#EF650A" : "#000000"));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    button.setText(categories.get(i).getName());
                    // The category id is stored in the view id offset by 1000, and topClick
                    // subtracts 1000 to recover it. Id 2 becomes view id 1002 and then status 2
                    // again.
                    button.setId(categories.get(i).getId() + 1000);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    button.setLayoutParams(lp);
                    button.setPadding(Util.dp2px(context, 10), 0, Util.dp2px(context, 10), 0);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            topClick((Button) view);
                        }
                    });
                    topScrollBox.addView(button);
                }

            }
        }
    }

    private void topClick(Button view) {//点击顶部导航的处理事件
        // Every Button child is reset to black before the tapped one is highlighted, so only the
        // tapped category shows the highlight.
        for (int i = 0; i < topScrollBox.getChildCount(); i++) {
            View child = topScrollBox.getChildAt(i);
            if (child instanceof Button) {
                Button button = (Button) child;
                button.setTextColor(Color.parseColor("#000000"));
            }
        }
        view.setTextColor(Color.parseColor("#EF650A"));

        status = view.getId()-1000;
        // A new status restarts paging from page 1; this response then overwrites page and
        // totalPage.
        page = 1;
        new AsyncTask<Integer, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Integer... params) {
                return myApp.getAppApi().getOrderList(orderType,params[0],params[1]);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("正在加载");
                progressDialog.show();
                // The list jumps back to its top while the replacement rows load.
                orderList.setSelection(0);//滚动到顶部
            }

            @Override
            protected void onPostExecute(JSONObject JSON) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On failure an alert is shown and the rows already in the list are left as they
                // were.
                if (JSON == null) {
                    Util.alert(context, "无法连接到服务器");
                } else {

                    BaseStatus.decodeList(BaseStatus.getArray(JSON, "categories"));
                    List<BaseOrder> addRows = BaseOrder.decodeList(BaseOrder.getArray(JSON, "rows"));

                    BasePageinfo pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));
                    totalPage = pageinfo.getTotalpage();
                    page = pageinfo.getPage();

                    // Clearing first makes the new status's page replace the previous rows rather
                    // than append to them.
                    rows.clear();
                    rows.addAll(addRows);//维护元数据表

                    adapter.notifyDataSetChanged();

                    // The same end-of-pages rule as in loadRows: 1 once page reaches totalPage, 0
                    // otherwise, then page moves one ahead.
                    if (page >= totalPage) {
                        orderList.endLoadMore(1);
                    } else {
                        orderList.endLoadMore(0);
                    }
                    page++;
                }
            }
        }.execute(status,page);
    }

}
