/*
 * Lets a logged-in user start a thread in the forum given by the fid extra. A first background
 * call loads the forum, its thread types and pay info. On success the form replaces the loading
 * layout, and the type spinner is filled but shown only when the forum enables types; the pay box
 * appears when payment is required. Submitting runs submitUpload with a callback that calls
 * submitThread. submitThread reads the title, content, mypassword and chosen type, posts them, and
 * finishes with RESULT_OK when check reports no error.
 */
package com.fentanix.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.bean.BaseForum;
import com.fentanix.app.bean.BaseForumType;
import com.fentanix.app.bean.BasePayInfo;
import com.fentanix.app.bean.PostThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewThread extends UploadActivity {
    private Context context;
    private MyApp myApp;
    /**
     * Set once the form layout exists; until then the submit listener attached on the loading
     * layout does nothing.
     */
    private Boolean isInit = false;
    private JSONObject JSON;
    private ProgressDialog progressDialog;
    private BaseForum forum;
    private List<BaseForumType> forumTypes;
    private int fid;
    /**
     * Parallel to typeNames: entry i holds the typeid for spinner position i, with a placeholder 0
     * at position 0.
     */
    private List<Integer> typeids;
    private List<String> typeNames;
    private Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        myApp = (MyApp) getApplication();

        // A uid of 0 opens Login and finishes this screen before any extra is read or any load
        // starts.
        if (myApp.getUserInfo().getUid() == 0) {//未登录
            Intent intent = new Intent(context, Login.class);
            startActivity(intent);
            finish();
        } else {
            // A missing fid extra becomes 0 and is still sent to initPostThread.
            fid = getIntent().getIntExtra("fid", 0);
            setContentView(R.layout.loading);
            setNav();
            initPostThread();
        }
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
                initPostThread();
            }
        });
    }

    private void setNav() {
        TextView tv = (TextView) findViewById(R.id.nav_text);
        tv.setText("发表主题");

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
                // Ignored until initViews has built the form, since submitThread reads the spinner
                // and the form's EditTexts.
                if (isInit) {

                    submitUpload("bbs",fid,new AfterUpload() {
                        @Override
                        public void doSubmit() {
                            submitThread();
                        }
                    });
                }
            }
        });

    }

    private void initViews() {
        if (!isInit) {
            isInit = true;
            // The new layout discards the nav views set up earlier, so setNav runs again to wire
            // the title, back and submit buttons.
            setContentView(R.layout.new_thread);
            setNav();
            typeids = new ArrayList<Integer>();
            typeNames = new ArrayList<String>();
            // The placeholder keeps spinner positions aligned with typeids, so position 0 means no
            // type and maps to 0.
            typeids.add(0);
            typeNames.add("选择主题分类");
            spinner = (Spinner) findViewById(R.id.post_typeid);
            super.initPicker();
        }
    }

    private void initPostThread() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                JSON = myApp.getAppApi().initPostThread(fid);
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void result) {
                if (JSON == null) {
                    setReload();
                } else {
                    // A non-null result from check is the error text; it is shown and the retry
                    // screen is offered instead of the form.
                    if (myApp.getAppApi().check(JSON)!=null) {
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                        setReload();
                    }else{
                        // initViews must run first because it creates typeids, typeNames and
                        // spinner, which the code below fills.
                        initViews();
                        forum = BaseForum.decode(BaseForum.getObject(JSON, "forum"));

                        forumTypes = BaseForumType.decodeList(BaseForum.getArray(JSON, "forumtypes"));
                        BasePayInfo payInfo = BasePayInfo.decode(BasePayInfo.getObject(JSON,"pay_info"));

                        // Example: forumtypes with typeids 5 and 8 give typeids [0, 5, 8] and
                        // three names, the first being the placeholder.
                        for(int i=0;i<forumTypes.size();i++){
                            typeids.add(forumTypes.get(i).getTypeid());
                            typeNames.add(forumTypes.get(i).getTypeName());
                        }
                        // A size above 1 means at least one real type besides the placeholder. The
                        // adapter is set only here, so otherwise the spinner stays hidden with no
                        // adapter.
                        if(typeids.size()>1&&forum.getEnableType()>0){
                            spinner.setVisibility(View.VISIBLE);
                            ArrayAdapter<String> postTypeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, typeNames);
                            postTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
                            spinner.setAdapter(postTypeAdapter);
                        }
                        // Only the value 1 reveals the pay box, and its fee text is taken straight
                        // from payInfo.
                        if(payInfo.getIsNeedPay()==1){
                            LinearLayout payInfoBox = (LinearLayout) findViewById(R.id.pay_info_box);
                            payInfoBox.setVisibility(View.VISIBLE);
                            TextView needPayFee = (TextView) findViewById(R.id.need_pay_fee);
                            needPayFee.setText(payInfo.getNeedPayFee());
                        }
                    }
                }
            }
        }.execute();
    }


    private void submitThread() {
        final PostThread postThread = new PostThread();

        // Attachment ids are read from the superclass at submit time; the only shown caller is the
        // doSubmit callback passed to submitUpload.
        postThread.aids = super.getAids();
        postThread.fid = fid;
        // Position 0, or no selection at all on a spinner without an adapter, sends 0. Otherwise
        // the typeid at the same index is sent: position 2 with typeids [0, 5, 8] sends 8.
        postThread.typeid = spinner.getSelectedItemPosition()>0?typeids.get(spinner.getSelectedItemPosition()):0;

        EditText postTitle = (EditText) findViewById(R.id.post_title);
        postThread.title = postTitle.getText().toString();

        EditText postContent = (EditText) findViewById(R.id.post_content);
        postThread.content = postContent.getText().toString();

        EditText postMypassword = (EditText) findViewById(R.id.post_mypassword);
        postThread.mypassword = postMypassword.getText().toString();


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                JSON = myApp.getAppApi().postThread(postThread);
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                // The non-cancelable dialog keeps the screen blocked until onPostExecute dismisses
                // it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("正在提交数据");
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On failure or a check error the screen stays open with all fields filled in, so
                // the user can submit again.
                if (JSON == null) {
                    Util.alert(context, "无法连接到服务器，请重试");
                } else {
                    if (myApp.getAppApi().check(JSON) != null) {//有错误
                        Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
                    } else {//无错误

                        Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        // An empty result intent with RESULT_OK tells the caller that the thread
                        // was posted.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }.execute();
    }

}
