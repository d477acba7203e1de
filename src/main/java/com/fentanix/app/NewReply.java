/*
 * Lets a logged-in user reply to a thread. A background call fetches reply data for the fid and
 * tid extras, and the loading layout is swapped for the reply form only after that call succeeds.
 * Until then the submit button does nothing, because isInit stays false. Submitting goes through
 * submitUpload with a callback that runs submitReply. submitReply posts the attachment ids and
 * text, then closes the screen with RESULT_OK once the response passes check. Both background
 * tasks store their response in the shared JSON field, and their onPostExecute reads it back.
 */
package com.fentanix.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BaseForumType;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.bean.PostReply;

import java.util.List;

import org.json.JSONObject;

public class NewReply extends UploadActivity{
    private Context context;
    private MyApp myApp;
    /**
     * Set once the form layout is in place. The submit listener checks it because setNav also
     * attaches that listener while the loading layout is showing.
     */
    private Boolean isInit = false;
    private JSONObject JSON;
    private ProgressDialog progressDialog;
    private BaseForum forum;
    private BaseThread thread;
    private List<BaseForumType> forumTypes;
    private int fid;
    private int tid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        myApp = (MyApp) getApplication();

        // A uid of 0 opens Login and closes this screen without reading the extras or starting any
        // load.
        if (myApp.getUserInfo().getUid() == 0) {//未登录
            Intent intent = new Intent(context, Login.class);
            startActivity(intent);
            finish();
        } else {
            // Both extras default to 0 when the intent lacks them, and they are sent unchanged to
            // initPostReply and postReply.
            fid = getIntent().getIntExtra("fid", 0);
            tid = getIntent().getIntExtra("tid", 0);
            setContentView(R.layout.loading);
            // The nav is wired on the loading layout as well, so the back button works while the
            // form data loads.
            setNav();
            initPostReply();
        }
    }

    /**
     * Turns the loading layout into a retry screen. Each reload tap hides the button and repeats
     * initPostReply, which can land here again on another failure.
     */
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
                initPostReply();
            }
        });
    }

    private void setNav() {
        TextView tv = (TextView) findViewById(R.id.nav_text);
        tv.setText("发表回复");

        Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {//返回按钮
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button rightBtn = (Button) findViewById(R.id.nav_right_btn);
        rightBtn.setText("提交");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the form is built are ignored, so submitReply never looks up
                // post_content on the loading layout.
                if (isInit) {
                    submitUpload("bbs",fid,new AfterUpload() {
                        @Override
                        public void doSubmit() {
                            submitReply();
                        }
                    });
                }
            }
        });

    }

    private void initViews() {
        if (!isInit) {
            isInit = true;
            // Replacing the layout discards the nav views configured earlier, so setNav runs again
            // against the new layout; initPicker is called only once this form layout is set.
            setContentView(R.layout.new_reply);
            setNav();
            super.initPicker();
        }
    }

    private void initPostReply() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                JSON = myApp.getAppApi().initPostReply(fid,tid);
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void result) {
                // A null response counts as a connection failure: no toast, just the retry screen.
                if (JSON == null) {
                    setReload();
                } else {
                    // A non-null result from check is the error text to show. The screen then
                    // stays on the loading layout with its reload button.
                    if (myApp.getAppApi().check(JSON)!=null) {
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                        setReload();
                    }else{
                        initViews();
                        forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));
                        thread = BaseThread.decode(BaseForum.getObject(JSON, "thread"));

                    }
                }
            }
        }.execute();
    }


    private void submitReply() {
        final PostReply postReply = new PostReply();

        // Attachment ids are read from the superclass when this runs; the only shown caller is the
        // doSubmit callback handed to submitUpload.
        postReply.aids = super.getAids();
        postReply.fid = fid;
        postReply.tid = tid;

        EditText postContent = (EditText) findViewById(R.id.post_content);
        // The text is read on the UI thread before the task starts, so the background thread only
        // touches the filled PostReply.
        postReply.content = postContent.getText().toString();



        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                JSON = myApp.getAppApi().postReply(postReply);



                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                // The dialog cannot be dismissed by the user and blocks the screen until
                // onPostExecute closes it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("正在提交数据");
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On a null response or an error from check, the screen stays open with the typed
                // text, so the user can submit again.
                if (JSON == null) {
                    Util.alert(context, "无法连接到服务器，请重试");
                } else {
                    if (myApp.getAppApi().check(JSON) != null) {//有错误
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                    } else {//无错误

                        Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        // An empty result intent with RESULT_OK tells the calling activity that
                        // the reply was posted.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }.execute();
    }

}
