/*
 * Form for posting an auction item. A user whose uid is 0 is sent to Login and this screen closes.
 * Otherwise the loading layout shows while initAuctionCreate fetches categories and pay info.
 * Success inflates the form, fills the category spinner and may reveal the fee box. A null
 * response or a server check message offers a reload. The submit button first runs
 * UploadActivity.submitUpload, whose AfterUpload callback runs submitAuction; that method posts a
 * PostAuction built from the fields and returns RESULT_OK on success.
 */
package com.fentanix.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.fentanix.app.bean.BaseCategory;
import com.fentanix.app.bean.BasePayInfo;
import com.fentanix.app.bean.PostAuction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuctionCreate extends UploadActivity {
	private MyApp myApp;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * True once the form layout exists; it gates the submit button and stops initViews from
	 * running twice.
	 */
	private Boolean isInit = false;
	/**
	 * Shared by the background and main-thread halves of both tasks; each task overwrites it
	 * before reading it.
	 */
	private JSONObject JSON;

	private List<BaseCategory> categories;
	/**
	 * Parallel to cateNames: index 0 holds the placeholder with id 0 and index i+1 holds
	 * categories[i], so a spinner position indexes both lists.
	 */
	private List<Integer> cateids;
	private List<String> cateNames;
	private Spinner spinner;
	/**
	 * Holds "12H", "24H" or "48H"; it stays "12H" until a time button is clicked.
	 */
	private String selectedTimeLimited = "12H";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.myApp = (MyApp) this.getApplication();

		// A uid of 0 is treated as not logged in; finishing keeps the form off the back stack.
		if (myApp.getUserInfo().getUid() == 0) {
			Intent intent = new Intent(context, Login.class);
			startActivity(intent);
			this.finish();
		} else {
			this.setContentView(R.layout.loading);

			this.setNav();

			this.initAuctionCreate();
		}
	}

	/**
	 * Looks up views of the loading layout, so it is only useful before initViews has replaced
	 * that layout; a click retries the whole initial fetch.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView) this.findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) this.findViewById(R.id.loading_reload);
		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");

		loadingReload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");
				initAuctionCreate();
			}
		});
	}

	/**
	 * Called for the loading layout and again from initViews, because setContentView replaces the
	 * nav views and their listeners.
	 */
	private void setNav() {
		TextView navText = (TextView) this.findViewById(R.id.nav_text);
		navText.setText("发布拍品");

		Button leftBtn = (Button) this.findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AuctionCreate.this.finish();
			}
		});

		Button rightBtn = (Button) this.findViewById(R.id.nav_right_btn);
		rightBtn.setText("提交");
		rightBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignores taps until the form and its fields have been inflated.
				if (!isInit) return;

				AuctionCreate.this.submitUpload("pai", 0, new UploadActivity.AfterUpload() {
					@Override
					public void doSubmit() {
						AuctionCreate.this.submitAuction();
					}
				});
			}
		});
	}

	private void initViews() {
		// Guards against re-inflating the form and recreating the category lists.
		if (!isInit) {
			isInit = true;
			this.setContentView(R.layout.auction_create);
			this.setNav();
			cateids = new ArrayList<Integer>();
			cateNames = new ArrayList<String>();
			spinner = (Spinner) AuctionCreate.this.findViewById(R.id.post_cateid);

			final Button post_time_limited_12H = (Button) this.findViewById(R.id.post_time_limited_12H);
			final Button post_time_limited_24H = (Button) this.findViewById(R.id.post_time_limited_24H);
			final Button post_time_limited_48H = (Button) this.findViewById(R.id.post_time_limited_48H);
			// Changing a background can replace a view's padding with the drawable's own, so every
			// click re-applies these padding values, captured before any click.
			final int paddingLeft = post_time_limited_12H.getPaddingLeft();
			final int paddingTop = post_time_limited_12H.getPaddingTop();
			final int paddingRight = post_time_limited_12H.getPaddingRight();
			final int paddingBottom = post_time_limited_12H.getPaddingBottom();
			// Each of the three listeners gives its own button the selected drawable and white
			// text, and resets the other two to the plain drawable and black text.
			post_time_limited_12H.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					selectedTimeLimited = "12H";
					post_time_limited_12H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_12H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_24H.setBackgroundResource(R.drawable.radio);
					post_time_limited_24H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_48H.setBackgroundResource(R.drawable.radio);
					post_time_limited_48H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});
			post_time_limited_24H.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					selectedTimeLimited = "24H";
					post_time_limited_24H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_24H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_12H.setBackgroundResource(R.drawable.radio);
					post_time_limited_12H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_48H.setBackgroundResource(R.drawable.radio);
					post_time_limited_48H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});
			post_time_limited_48H.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					selectedTimeLimited = "48H";
					post_time_limited_48H.setBackgroundResource(R.drawable.radio_selected);
					post_time_limited_48H.setTextColor(Color.parseColor("#ffffff"));
					post_time_limited_48H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_12H.setBackgroundResource(R.drawable.radio);
					post_time_limited_12H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_12H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					post_time_limited_24H.setBackgroundResource(R.drawable.radio);
					post_time_limited_24H.setTextColor(Color.parseColor("#000000"));
					post_time_limited_24H.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			});

			// The picker is set up only after the form layout exists.
			super.initPicker();
		}
	}

	private void initAuctionCreate() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void ... param) {
				JSON = myApp.getAppApi().initAuctionCreate();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null JSON means no usable response; a non-null check result is a message that
				// is shown before the reload option.
				if (JSON == null) {
					setReload();
				} else if (myApp.getAppApi().check(JSON) != null) {
					Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
					setReload();
				} else {
					initViews();

					categories = BaseCategory.decodeList(BaseCategory.getArray(JSON, "categories"));
					BasePayInfo payInfo = BasePayInfo.decode(BasePayInfo.getObject(JSON, "pay_info"));
					// For categories (5,"A") and (9,"B"), cateids becomes [0,5,9] and cateNames
					// becomes [placeholder,"A","B"].
					cateids.add(0);
					cateNames.add("请选择一个分类");
					for (int i = 0; i < categories.size(); i++) {
						cateids.add(categories.get(i).getCateid());
						cateNames.add(categories.get(i).getCatename());
					}

					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
							context,
							android.R.layout.simple_spinner_item,
							cateNames
					);
					spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
					spinner.setAdapter(spinnerAdapter);

					// The fee box is revealed only when isNeedPay is 1; otherwise it keeps its
					// layout visibility.
					if (payInfo.getIsNeedPay() == 1) {
						LinearLayout payInfoBox = (LinearLayout) AuctionCreate.this.findViewById(R.id.pay_info_box);
						payInfoBox.setVisibility(View.VISIBLE);
						TextView needPayFee = (TextView) AuctionCreate.this.findViewById(R.id.need_pay_fee);
						needPayFee.setText(payInfo.getNeedPayFee());
					}
				}
			}
		}.execute();
	}

	private void submitAuction() {
		final PostAuction postAuction = new PostAuction();

		// The attachment ids come from the upload step. The cateid stays 0 while the placeholder
		// at position 0 is selected; position 2 in the example above sends 9.
		postAuction.aids = super.getAids();
		// cateids
		postAuction.cateid = spinner.getSelectedItemPosition() > 0 ? cateids.get(spinner.getSelectedItemPosition()) : 0;
		// title
		EditText postTitle = (EditText) this.findViewById(R.id.post_title);
		postAuction.title = postTitle.getText().toString();
		// content
		EditText postContent = (EditText) this.findViewById(R.id.post_content);
		postAuction.content = postContent.getText().toString();
		// price_start
		EditText postPriceStart = (EditText) this.findViewById(R.id.post_price_start);
		// Prices are sent as raw text with no parsing here, so empty fields go out as empty
		// strings.
		postAuction.priceStart = postPriceStart.getText().toString();
		// price_step
		EditText postPriceStep = (EditText) this.findViewById(R.id.post_price_step);
		postAuction.priceStep = postPriceStep.getText().toString();
		// price_reserve
		EditText postPriceReserve = (EditText) this.findViewById(R.id.post_price_reserve);
		postAuction.priceReserve = postPriceReserve.getText().toString();
		// price_buyout
		EditText postPriceBuyout = (EditText) this.findViewById(R.id.post_price_buyout);
		postAuction.priceBuyout = postPriceBuyout.getText().toString();
		// post_fee
		EditText postPostFee = (EditText) this.findViewById(R.id.post_post_fee);
		postAuction.postFee = postPostFee.getText().toString();
		// time_limited
		postAuction.timeLimited = selectedTimeLimited;
		// mypassword
		EditText postMypassword = (EditText) this.findViewById(R.id.post_mypassword);
		postAuction.mypassword = postMypassword.getText().toString();

		new AsyncTask<Void, Void, Void> () {
			@Override
			protected void onPreExecute() {
				// The dialog cannot be cancelled, which blocks a second submit while the request
				// runs.
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("正在提交数据");
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void ... param) {
				JSON = myApp.getAppApi().auctionCreate(postAuction);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The dialog is dismissed only if it is still showing, before either outcome is
				// reported.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// On failure the form stays open with its inputs, so the user can tap submit
				// again.
				if (JSON == null) {
					Util.alert(context, "无法连接到服务器，请重试");
				} else if (myApp.getAppApi().check(JSON) != null) {
					Toast.makeText(context, myApp.getAppApi().check(JSON), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AuctionCreate.this.context, "发布成功", Toast.LENGTH_LONG).show();

					Intent intent = new Intent();
					// The caller receives RESULT_OK with an empty intent, and the form then
					// closes.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}.execute();
	}
}
