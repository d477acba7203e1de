/*
 * Shows one forum thread as HTML in a WebView and lets the user reply, bid, bargain or close a
 * deal on it. onCreate shows a loading layout and calls loadRows, which fetches one page of posts
 * on a background task. The first successful result swaps in the post_list layout through
 * initViews; each result then decodes forum, thread, page info and posts, renders them through
 * HtmlTpl and reveals the input panel that matches the thread's special value. The submit methods
 * build a PostReply and post it through submit, whose success path calls refreshRows to append
 * only posts whose pid is not yet shown. The isLoading flag keeps loadRows and refreshRows from
 * running two fetches at once, and the page fields are shared by the paging buttons and both
 * fetches.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BasePageinfo;
import com.fentanix.app.bean.BasePost;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.bean.BaseThreadAuction;
import com.fentanix.app.bean.BaseThreadInfo;
import com.fentanix.app.bean.PostReply;
import com.fentanix.app.common.HtmlTpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 帖子内容
 */
public class PostList extends Activity {

    /**
     * Set to this activity in onCreate; the anonymous listeners and tasks use it to build dialogs,
     * intents and toasts.
     */
    private Context context;
    private MyApp myApp;

    /**
     * Shared by loadRows, submit and globalAddFav: each creates a new dialog into this field, and
     * its onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private WebView webView;

    private HtmlTpl htmlTpl;
    private JSONObject JSON;

    /**
     * Thread id from the tid intent extra, 0 when the extra is absent; passed as the first
     * argument of every fetch.
     */
    private int tid;
    /**
     * Current page, starting at 1; the paging buttons change it before calling loadRows, and each
     * successful fetch overwrites it with the page the server reports.
     */
    private int page;
    /**
     * Page count from the last decoded page info, 1 until the first fetch succeeds; it bounds
     * next-page and jump-to-page.
     */
    private int totalPage;

    private BaseForum forum;
    private BaseThread thread;
    private BasePageinfo pageinfo;
    /**
     * Posts currently rendered; loadRows replaces the list and refreshRows appends to it.
     */
    private List<BasePost> posts;

    /**
     * The reply, auction, info and my-info panels are only ever made visible by the fetch
     * handlers, never hidden again; bottomBox and changePageBox swap places for the jump-to-page
     * input.
     */
    private LinearLayout replyBox,auctionBox,infoBox,bottomBox,changePageBox,myInfoBox;
    private TextView contentInput,auctionPriceInput,bargainInput,myBargainInput;
    private Button replySubmit,fastbidSubmit,dealSubmit,bargainSubmit,prevPage,nextPage,pageText,myBargainSubmit;

    /**
     * True once initViews has swapped in the post_list layout; before that every view field below
     * is null and the loading layout is on screen.
     */
    private Boolean isInit = false;
    /**
     * Set in onPreExecute and cleared in onPostExecute of both fetch tasks, so a second fetch
     * started meanwhile is dropped, not queued.
     */
    private boolean isLoading = false;

    /**
     * Starts on the loading layout, so this setNav call binds that layout's nav views; initViews
     * calls setNav again after the layout swap.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        myApp = (MyApp) this.getApplication();

        setContentView(R.layout.loading);

        Intent intent = this.getIntent();

        this.tid = intent.getIntExtra("tid",0);
        this.page = 1;
        this.totalPage = 1;

        // Built once and reused for every render done by loadRows and refreshRows.
        this.htmlTpl = new HtmlTpl(this.myApp);

        this.setNav();

        this.loadRows();
    }

    /**
     * Used only when the first fetch fails: it shows the reload button on the loading layout, and
     * a click restores the tips text and calls loadRows again, which either reaches initViews or
     * fails back here.
     */
    private void setReload(){
        final TextView loadingTips = (TextView) this.findViewById(R.id.loading_tips);
        final Button loadingReload = (Button) this.findViewById(R.id.loading_reload);
        loadingReload.setVisibility(View.VISIBLE);
        loadingTips.setText("加载失败");
        loadingReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingReload.setVisibility(View.GONE);
                loadingTips.setText("加载中");
                loadRows();
            }
        });
    }

    /**
     * The right button opens NewReply for a result with request code 0, and does nothing until a
     * successful fetch has decoded forum; onActivityResult refreshes on RESULT_OK.
     */
    private void setNav(){
        TextView navTitle = (TextView) this.findViewById(R.id.nav_text);
        navTitle.setText("帖子列表");

        Button navLeftBtn = (Button) this.findViewById(R.id.nav_left_btn);
        navLeftBtn.setVisibility(View.VISIBLE);
        navLeftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PostList.this.finish();
            }
        });

        Button navRightBtn = (Button) this.findViewById(R.id.nav_right_btn);
        navRightBtn.setText("回帖");
        navRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(forum!=null){
                    Intent intent = new Intent(context,NewReply.class);
                    intent.putExtra("fid",forum.getFid());
                    intent.putExtra("tid",thread.getTid());
                    startActivityForResult(intent,0);
                }
            }
        });
    }

    /**
     * Runs its body once, on the first successful fetch; isInit stops later calls from inflating
     * the layout again and rebinding every listener.
     */
    private void initViews(){
        if(!this.isInit){
            this.isInit = true;
            this.setContentView(R.layout.post_list);
            this.setNav();

            this.webView = (WebView) this.findViewById(R.id.post_list_html);
            // JavaScript is enabled so the rendered HTML can call the jsClick bridge registered
            // below.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            this.webView.setWebViewClient(new WebViewClient());
            // Returning true consumes long clicks, so the WebView's default long-press handling
            // does not run.
            this.webView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Methods of this object are exposed to page scripts under the name jsClick; each
            // opens an activity or a dialog, and addFav and sellerDeal lead on to server calls.
            this.webView.addJavascriptInterface(new Object() {
                public void addFav(int tid) {
                    globalAddFav(tid);
                }
                public void userHome(int uid){
                    Intent intent = new Intent(context,UserHome.class);
                    intent.putExtra("uid",uid);
                    startActivity(intent);
                }
                public void sendMsg(String username){
                    Intent intent = new Intent(context,MsgSend.class);
                    intent.putExtra("username",username);
                    startActivity(intent);
                }
                // PicShow gets a one-element list at position 0, so only the tapped picture is
                // shown.
                public void showImg(String picUrl){
                    Intent intent = new Intent(context,PicShow.class);
                    intent.putExtra("position",0);
                    intent.putExtra("piclist",new String[]{picUrl});
                    startActivity(intent);
                }
                // The pid passed by the page goes to submitSellerDeal only after the user
                // confirms.
                public void sellerDeal(final int pid){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("是否执行此操作");
                    alertDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitSellerDeal(pid);
                        }
                    });
                    alertDialog.setNegativeButton("取消", null);
                    alertDialog.show();
                }
            }, "jsClick");

            this.replyBox = (LinearLayout) this.findViewById(R.id.reply_box);
            this.contentInput = (TextView) this.findViewById(R.id.content_input);
            this.replySubmit = (Button) this.findViewById(R.id.reply_submit);
            this.replySubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitReply();
                }
            });

            this.auctionBox = (LinearLayout) this.findViewById(R.id.auction_box);
            this.auctionPriceInput = (TextView) this.findViewById(R.id.auction_price_input);
            // A quick bid is posted only after confirmation; the price sent is whatever text the
            // bid field holds.
            this.fastbidSubmit = (Button) this.findViewById(R.id.fastbid_submit);
            this.fastbidSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("是否执行此操作");
                    alertDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitFastbid();
                        }
                    });
                    alertDialog.setNegativeButton("取消", null);
                    alertDialog.show();
                }
            });

            this.infoBox = (LinearLayout) this.findViewById(R.id.info_box);
            this.dealSubmit = (Button) this.findViewById(R.id.deal_submit);
            this.bargainInput = (TextView) this.findViewById(R.id.bargain_input);
            // The bargain button posts at once, while the deal button below asks for confirmation
            // first.
            this.bargainSubmit = (Button) this.findViewById(R.id.bargain_submit);
            this.bargainSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitBargain();
                }
            });
            this.dealSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("是否执行此操作");
                    alertDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitDeal();
                        }
                    });
                    alertDialog.setNegativeButton("取消", null);
                    alertDialog.show();
                }
            });

            // Panel for the thread's own author; its submit also asks for confirmation.
            this.myInfoBox = (LinearLayout) this.findViewById(R.id.my_info_box);
            this.myBargainInput = (TextView) this.findViewById(R.id.my_bargain_input);
            this.myBargainSubmit = (Button) this.findViewById(R.id.my_bargain_submit);
            this.myBargainSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("是否执行此操作");
                    alertDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submitMyBargain();
                        }
                    });
                    alertDialog.setNegativeButton("取消", null);
                    alertDialog.show();
                }
            });

            this.bottomBox = (LinearLayout) this.findViewById(R.id.bottomBox);
            this.changePageBox = (LinearLayout) this.findViewById(R.id.changePageBox);
            // These jump-to-page views are kept as locals because only the listeners below use
            // them.
            final EditText changePageInput = (EditText) this.findViewById(R.id.changePageInput);
            final Button changePageSubmit = (Button) this.findViewById(R.id.changePageSubmit);
            final Button changePageCancel = (Button) this.findViewById(R.id.changePageCancel);
            this.prevPage = (Button) this.findViewById(R.id.prev_page);
            this.nextPage = (Button) this.findViewById(R.id.next_page);
            this.pageText = (Button) this.findViewById(R.id.page_text);
            this.prevPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  // Stops at page 1; the page field changes before loadRows reads it.
                  if (page > 1) {
                      page--;
                      loadRows();
                  }
                }
            });
            this.nextPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  // Stops at the last known page, so totalPage must come from a fetch before this
                  // can advance.
                  if (page < totalPage) {
                      page++;
                      loadRows();
                  }
                }
            });
            // Swaps the pager row for the jump box and prefills it with the last page number, e.g.
            // 7 when totalPage is 7.
            this.pageText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomBox.setVisibility(View.GONE);
                    changePageBox.setVisibility(View.VISIBLE);
                    changePageInput.setText("" + totalPage);
                }
            });
            changePageSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomBox.setVisibility(View.VISIBLE);
                    changePageBox.setVisibility(View.GONE);
                    // Values outside 1..totalPage are ignored and the pager just returns; e.g.
                    // with totalPage 5, entering 9 or 0 loads nothing.
                    int iPage = Util.intval(changePageInput.getText().toString());
                    if (iPage > 0 && iPage <= totalPage) {
                        page = iPage;
                        loadRows();
                    }
                }
            });
            // Restores the pager row without touching page.
            changePageCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bottomBox.setVisibility(View.VISIBLE);
                    changePageBox.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches page `page` of thread `tid`; it is skipped while any fetch is running, so callers
     * that already changed page keep that value even when nothing loads.
     */
    private void loadRows(){
        if(!this.isLoading){
            new AsyncTask<Integer,Integer,JSONObject>(){
                protected JSONObject doInBackground(Integer... params) {
                    // params[0] is tid and params[1] is page, in the order given to execute below.
                    return myApp.getAppApi().getPostList(params[0], params[1]);
                }

                protected void onPreExecute(){
                    isLoading = true;
                    // Before init the loading layout already shows its own tips, so the dialog
                    // appears only for later page changes.
                    if(isInit){
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("正在加载");
                        progressDialog.show();
                    }
                }

                protected void onPostExecute(JSONObject JSON){
                    isLoading = false;
                    // progressDialog is still null on the very first load.
                    if(progressDialog!=null)if(progressDialog.isShowing()) progressDialog.dismiss();
                    if(JSON==null){
                        if(isInit){
                            // The loading views are gone: the shown page stays, with its number.
                            page = pageinfo.getPage();
                            Util.alert(context, "无法连接到服务器，请重试");
                        }else{
                            setReload();
                        }
                    }else{
                        // The layout swap must come before rendering, since the lines below write
                        // to webView, pageText and the panels that initViews binds.
                        initViews();

                        forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));
                        thread = BaseThread.decode(BaseThread.getObject(JSON, "thread"));
                        pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));

                        // The server's values win, so a requested page is replaced by whichever
                        // page the server returned.
                        totalPage = pageinfo.getTotalpage();
                        page = pageinfo.getPage();

                        // posts is replaced wholesale here, so a later refreshRows merges into
                        // this page's list.
                        posts = BasePost.decodeList(BasePost.getArray(JSON, "posts"));
                        // Auction and info data are decoded for every thread and passed to the
                        // template, though only the 4 and 8 branches below read them.
                        BaseThreadAuction threadAuction = BaseThreadAuction.decode(BaseThreadAuction.getObject(JSON, "auction"));
                        BaseThreadInfo threadInfo = BaseThreadInfo.decode(BaseThreadInfo.getObject(JSON, "info"));

                        String html = htmlTpl.getHeader();
                        html += htmlTpl.getThread(forum, thread, pageinfo);
                        html += htmlTpl.getPosts(thread, posts, threadAuction, threadInfo);
                        html += htmlTpl.getFooter();
                        // The whole thread page is rebuilt as one inline HTML string with a null
                        // base URL: header, thread, posts and footer, in that order.
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                        pageText.setText(page + "/" + totalPage);

                        // The panel shown depends on thread.getSpecial(): 1 shows the reply box, 2
                        // shows none, 4 chooses between the bid box and reply box by auction
                        // status, and 8 chooses by order id and authorship.
                        if(thread.getSpecial()==1){
                            replyBox.setVisibility(View.VISIBLE);
                        }else if(thread.getSpecial()==2){

                        }else if(thread.getSpecial()==4){
                            if(threadAuction.get__status__().equals("pre") || threadAuction.get__status__().equals("ing")){
                                auctionBox.setVisibility(View.VISIBLE);
                                // The next bid is the current price plus the step, e.g. 100 + 10
                                // gives 110, formatted through Util.getRMB into the bid field.
                                final int bidPrice = threadAuction.getAuctionPrice()+threadAuction.getPriceStep();
                                auctionPriceInput.setText(Util.getRMB(bidPrice));
                            }else{
                                replyBox.setVisibility(View.VISIBLE);
                            }
                        }else if(thread.getSpecial()==8){
                            // An order id above 0 shows the reply box; otherwise the thread author
                            // gets myInfoBox and everyone else infoBox.
                            if(threadInfo.getOrderid()>0){
                                replyBox.setVisibility(View.VISIBLE);
                            }else{
                                if(thread.getAuthorid()==myApp.getUserInfo().getUid()){
                                    myInfoBox.setVisibility(View.VISIBLE);
                                }else{
                                    infoBox.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }.execute(tid, page);
        }
    }

    /**
     * Refetches after a successful submit or after NewReply returns OK, passing -1 instead of the
     * current page. It shows no dialog and ignores a null result. Posts are merged by pid rather
     * than replaced, and nothing is rendered again when no new pid arrives, though page and
     * totalPage still take the returned values.
     */
    private void refreshRows(){
        if(!this.isLoading){
            new AsyncTask<Integer,Integer,JSONObject>(){
                protected JSONObject doInBackground(Integer... params) {
                    return myApp.getAppApi().getPostList(params[0], params[1]);
                }

                protected void onPreExecute(){
                    isLoading = true;
                }

                protected void onPostExecute(JSONObject JSON){
                    isLoading = false;
                    if(JSON!=null){
                        forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));
                        thread = BaseThread.decode(BaseThread.getObject(JSON, "thread"));
                        pageinfo = BasePageinfo.decode(BasePageinfo.getObject(JSON, "pageinfo"));

                        totalPage = pageinfo.getTotalpage();
                        page = pageinfo.getPage();

                        List<BasePost> addRows = BasePost.decodeList(BasePost.getArray(JSON, "posts"));
                        BaseThreadAuction threadAuction = BaseThreadAuction.decode(BaseThreadAuction.getObject(JSON, "auction"));
                        BaseThreadInfo threadInfo = BaseThreadInfo.decode(BaseThreadInfo.getObject(JSON, "info"));

                        List<BasePost> newRows = new ArrayList<BasePost>();
                        // Each returned post is compared with every shown post; e.g. shown pids 1,
                        // 2, 3 and returned 2, 3, 4 append only 4.
                        for(int i=0;i<addRows.size();i++){
                            BasePost addRow = addRows.get(i);
                            Boolean isNew = true;
                            for(int j=0;j<posts.size();j++){
                                if(addRow.getPid()==posts.get(j).getPid()){
                                    isNew = false;
                                    break;
                                }
                            }
                            if(isNew) newRows.add(addRow);
                        }
                        if(newRows.size()>0){
                            posts.addAll(newRows);

                            String html = htmlTpl.getHeader();
                            html += htmlTpl.getThread(forum, thread, pageinfo);
                            html += htmlTpl.getPosts(thread, posts, threadAuction, threadInfo);
                            html += htmlTpl.getFooter();
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                            pageText.setText(page + "/" + totalPage);

                            // Same panel rules as loadRows; since visibility is only set to
                            // VISIBLE, a panel shown earlier stays shown.
                            if(thread.getSpecial()==1){
                                replyBox.setVisibility(View.VISIBLE);
                            }else if(thread.getSpecial()==2){

                            }else if(thread.getSpecial()==4){
                                if(threadAuction.get__status__().equals("pre") || threadAuction.get__status__().equals("ing")){
                                    auctionBox.setVisibility(View.VISIBLE);
                                    auctionPriceInput.setText(Util.getRMB(threadAuction.getAuctionPrice()+threadAuction.getPriceStep()));
                                }else{
                                    replyBox.setVisibility(View.VISIBLE);
                                }
                            }else if(thread.getSpecial()==8){
                                if(threadInfo.getOrderid()>0){
                                    replyBox.setVisibility(View.VISIBLE);
                                }else{
                                    if(thread.getAuthorid()==myApp.getUserInfo().getUid()){
                                        myInfoBox.setVisibility(View.VISIBLE);
                                    }else{
                                        infoBox.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }.execute(this.tid, -1);
        }
    }

    /**
     * webView is null when the activity closes before the first successful fetch.
     */
    protected void onDestroy() {
        if(this.webView!=null) this.webView.destroy();

        super.onDestroy();
    }

    /**
     * Each submit method copies fid and tid from the last decoded thread into a new PostReply and
     * hands it to submit; they differ in which of content, bidType, auctionPrice, bargainPrice and
     * dealpid they set.
     */
    private void submitReply(){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = this.contentInput.getText().toString();
        this.submit(reply);
    }

    /**
     * Sends the bid field's text, prefilled by the fetch handlers with price plus step, with empty
     * content and no bidType set.
     */
    private void submitFastbid(){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = "";
        reply.auctionPrice = this.auctionPriceInput.getText().toString();
        this.submit(reply);
    }

    /**
     * Bargain offer from the info panel, sent with bidType 2.
     */
    private void submitBargain(){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = "";
        reply.bidType = 2;
        reply.bargainPrice = this.bargainInput.getText().toString();
        this.submit(reply);
    }

    /**
     * Bargain price from the author's panel, sent with bidType 3.
     */
    private void submitMyBargain(){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = "";
        reply.bidType = 3;
        reply.bargainPrice = this.myBargainInput.getText().toString();
        this.submit(reply);
    }

    /**
     * Deal request with bidType 1 and no price.
     */
    private void submitDeal(){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = "";
        reply.bidType = 1;
        this.submit(reply);
    }

    /**
     * Carries the pid chosen in the page's sellerDeal call as dealpid, with bidType 4.
     */
    private void submitSellerDeal(final int pid){
        PostReply reply = new PostReply();
        reply.fid = this.thread.getFid();
        reply.tid = this.thread.getTid();
        reply.content = "";
        reply.bidType = 4;
        reply.dealpid = pid;
        this.submit(reply);
    }
    
    /**
     * Posts on a background task behind a dialog that cannot be cancelled. A null result means no
     * connection; otherwise check returns an error text to toast, and a null check means success.
     */
    private void submit(final PostReply reply){
        new AsyncTask<Void,Void,JSONObject>(){
            protected JSONObject doInBackground(Void... params) {
                return myApp.getAppApi().postReply(reply);
            }

            protected void onPreExecute(){
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("正在提交数据");
                progressDialog.show();
            }

            protected void onPostExecute(JSONObject JSON){
                if(progressDialog.isShowing()) progressDialog.dismiss();
                if(JSON==null){
                    Util.alert(context, "无法连接到服务器，请重试");
                }else{
                    if (myApp.getAppApi().check(JSON) != null) {
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "回复成功", Toast.LENGTH_LONG).show();
                        // All four inputs are cleared on success, whichever one was used, before
                        // refreshRows appends the new posts.
                        contentInput.setText("");
                        auctionPriceInput.setText("");
                        bargainInput.setText("");
                        myBargainInput.setText("");
                        refreshRows();
                    }
                }
            }
        }.execute();
    }

    /**
     * requestCode is not checked; any RESULT_OK return triggers a refresh.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_OK){
            refreshRows();
        }
    }

    /**
     * Called from the page's addFav bridge with the tid the page passes, not the tid field; it
     * handles the dialog, a null result and check like submit, but nothing is refreshed after
     * success.
     */
    private void globalAddFav(final int tid){
        new AsyncTask<Void,Void,JSONObject>(){
            protected JSONObject doInBackground(Void... params) {
                return myApp.getAppApi().addFav(tid);
            }

            protected void onPreExecute(){
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("操作进行中");
                progressDialog.show();
            }

            protected void onPostExecute(JSONObject JSON){
                if(progressDialog.isShowing()) progressDialog.dismiss();
                if(JSON==null){
                    Util.alert(context, "无法连接到服务器，请重试");
                }else{
                    if (myApp.getAppApi().check(JSON) != null) {
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "本帖已成功收藏", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

}
