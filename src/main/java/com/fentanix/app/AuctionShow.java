/*
 * Shows one auction item whose id arrives as the "actid" intent extra, and lets the user place a
 * manual or automatic bid on it. The screen starts on the loading layout. loadRow fetches the item
 * in the background, then either offers a retry or rebuilds the page through initViews followed by
 * procRow. bid and autoBid post through the same app API. On success they call loadRow again, so
 * the whole page is rebuilt with the server's new state. All three tasks write their response into
 * the shared JSON field and read it back in their own onPostExecute.
 */
package com.fentanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.adapter.SlideAdapter;
import com.fentanix.app.bean.BaseAuction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AuctionShow extends Activity {

	/**
	 * The activity itself, used as the context by click listeners and async callbacks that run
	 * after onCreate.
	 */
	private Context context;
	private MyApp myApp;
	/**
	 * Holds the latest response from whichever of loadRow, bid or autoBid last finished its
	 * background call.
	 */
	private JSONObject JSON;
	/**
	 * Replaced by a new dialog on every bid or auto-bid submission.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Auction id taken from the intent; it is 0 when the extra is missing, and is still sent to
	 * the API in that case.
	 */
	private int actid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		myApp = (MyApp) getApplication();

		// The loading layout holds the loading_tips and loading_reload views that setReload needs,
		// plus a nav bar that setNav binds right away.
		setContentView(R.layout.loading);

		Intent intent = getIntent();
		actid = intent.getIntExtra("actid", 0);

		setNav();
		loadRow();
	}

	/**
	 * Turns the loading screen into a failure state with a retry button. It only works while the
	 * loading layout is shown, because it looks up that layout's views.
	 */
	private void setReload() {
		final TextView loadingTips = (TextView) findViewById(R.id.loading_tips);
		final Button loadingReload = (Button) findViewById(R.id.loading_reload);

		loadingReload.setVisibility(View.VISIBLE);
		loadingTips.setText("加载失败");

		loadingReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is hidden and the tips text reset so the screen looks like it is
				// loading again until loadRow answers.
				loadingReload.setVisibility(View.GONE);
				loadingTips.setText("加载中");

				loadRow();
			}
		});
	}

	/**
	 * Binds the nav bar of whatever layout is current. It must run after every setContentView,
	 * because inflating a layout replaces the nav views and drops their listeners.
	 */
	private void setNav() {
		TextView tv = (TextView) findViewById(R.id.nav_text);
		tv.setText("拍品详情");

		Button leftBtn = (Button) findViewById(R.id.nav_left_btn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AuctionShow.this.finish();
			}
		});

		Button rightBtn = (Button) findViewById(R.id.nav_right_btn);
		rightBtn.setText("刷新");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh reloads the item; once the auction is shown, a failed load only raises
				// an alert and the page stays as it is.
				loadRow();
			}
		});
	}

	/**
	 * Swaps to the detail layout and wires its buttons. The listeners read the inputs at click
	 * time, so they send the values procRow pre-filled or whatever the user typed since.
	 */
	private void initViews() {
		setContentView(R.layout.auction_show);
		setNav();

		Button bidSubmit = (Button) findViewById(R.id.bid_submit);
		Button autoBidSubmit = (Button) findViewById(R.id.autobid_submit);

		bidSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText auction_price_input = (EditText) findViewById(R.id.auction_price_input);

				String auction_price = auction_price_input.getText()
						.toString();
				bid(auction_price);
			}
		});

		autoBidSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText pre_price_max = (EditText) findViewById(R.id.pre_price_max);
				EditText pre_price_step = (EditText) findViewById(R.id.pre_price_step);

				String price_max = pre_price_max.getText().toString();
				String price_step = pre_price_step.getText().toString();
				autoBid(price_max, price_step);
			}
		});

		Button auctionLog = (Button) findViewById(R.id.auction_log);
		auctionLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, AuctionLog.class);
				// The bid log screen gets the same auction id.
				intent.putExtra("actid", actid);
				startActivity(intent);
			}
		});
	}

	/**
	 * A null response shows the retry button, or an alert once the auction is shown. Any other
	 * response rebuilds the whole screen from scratch.
	 */
	private void loadRow() {
		// actid is passed as the task parameter and read back as params[0]; the response goes into
		// the JSON field instead of being returned.
		new AsyncTask<Integer, Integer, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				JSON = myApp.getAppApi().getAuction(params[0]);
				return null;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Void result) {
				if (JSON == null) {
					// Once the auction is shown the loading views are gone: keep it and say so.
					if (findViewById(R.id.loading_reload) == null) {
						Util.alert(context, "无法连接到服务器，请重试");
					} else {
						setReload();
					}
				} else {
					// initViews must come first: procRow looks up views that exist only in the
					// auction_show layout.
					initViews();
					procRow();
				}
			}
		}.execute(actid);
	}

	/**
	 * Decodes the "auction" object of the response into a BaseAuction, fills the detail views, and
	 * builds one slide page and one dot per picture. A null row shows a toast and closes the
	 * screen.
	 */
	private void procRow() {
		BaseAuction row = BaseAuction.decode(BaseAuction.getObject(JSON,
				"auction"));
		
		if (row == null) {
			Util.toast(context, "记录不存在或已被删除");
			finish();
		} else {

			ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
			
			TextView title = (TextView) findViewById(R.id.auction_title);
			TextView content = (TextView) findViewById(R.id.auction_content);
			TextView timeLimited = (TextView) findViewById(R.id.time_limited);
			TextView countdown = (TextView) findViewById(R.id.countdown);
			TextView priceStart = (TextView) findViewById(R.id.price_start);
			TextView auctionPrice = (TextView) findViewById(R.id.auction_price);
			TextView priceStep = (TextView) findViewById(R.id.price_step);
			TextView priceBuyout = (TextView) findViewById(R.id.price_buyout);
			TextView priceReserve = (TextView) findViewById(R.id.price_reserve);
			TextView postFee = (TextView) findViewById(R.id.post_fee);
			TextView username = (TextView) findViewById(R.id.username);
			TextView auctionUsername = (TextView) findViewById(R.id.auction_username);

			title.setText(row.getTitle());
			content.setText(row.getContent());

			// For "0H", a positive spid chooses the label by get__status__ ("pre", "ing", or
			// anything else), and any other spid gets the custom-time label. Values other than the
			// four listed leave the view's text as it was.
			if (row.getTimeLimited().equals("0H")) {
				if (row.getSpid() > 0) {
					if (row.get__status__().equals("pre")) {
						timeLimited.setText("(预展中，出价有效)");
					} else if (row.get__status__().equals("ing")) {
						timeLimited.setText("(拍卖中)");
					} else {
						timeLimited.setText("(专场拍卖)");
					}
				} else {
					timeLimited.setText("自定义时间");
				}
			} else if (row.getTimeLimited().equals("12H")) {
				timeLimited.setText("12小时制");
			} else if (row.getTimeLimited().equals("24H")) {
				timeLimited.setText("24小时制");
			} else if (row.getTimeLimited().equals("48H")) {
				timeLimited.setText("48小时制");
			}

			countdown.setText(row.getCountdown());
			// Every amount is formatted by Util.getRMB and prefixed with the currency sign.
			priceStart.setText("￥" + Util.getRMB(row.getPriceStart()));
			auctionPrice.setText("￥" + Util.getRMB(row.getAuctionPrice()));
			priceStep.setText("￥" + Util.getRMB(row.getPriceStep()));
			// A buyout price of 0 or less shows a "no" label instead of an amount.
			priceBuyout.setText((row.getPriceBuyout() > 0 ? "￥"
					+ Util.getRMB(row.getPriceBuyout()) : "否"));
			priceReserve.setText("￥" + Util.getRMB(row.getPriceReserve()));
			postFee.setText("￥" + Util.getRMB(row.getPostFee()));
			username.setText(row.getUsername());
			auctionUsername.setText(row.getAuctionUsername());

			final String auctionStatus = row.getAuctionStatus();

			// The winning-user row is made visible only for status "D"; otherwise it keeps the
			// layout's own visibility.
			if (auctionStatus.equals("D")) {
				LinearLayout lineAuctionUsername = (LinearLayout) findViewById(R.id.line_auction_username);
				lineAuctionUsername.setVisibility(View.VISIBLE);
			}

			EditText auction_price_input = (EditText) findViewById(R.id.auction_price_input);
			// Pre-fills the bid with the current price plus one step; for example, a price of 1000
			// and a step of 100 put getRMB(1100) in the input.
			int bidPrice = row.getAuctionPrice() + row.getPriceStep();
			auction_price_input.setText(Util.getRMB(bidPrice));
			
			
			final String [] piclist = row.getPiclist();
			
			List<View> views = new ArrayList<View>();
			final List<ImageView> dots = new ArrayList<ImageView>();
			
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.slide_dots);

			for (int i = 0; i < piclist.length; i++) {
				
				// This final copy is captured by the click listener, so each page opens PicShow at
				// its own index with the full picture list.
				final int position = i;
				View view = inflater.inflate(R.layout.slide_item, null);
				
				view.setTag(piclist[i]);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, PicShow.class);
						intent.putExtra("position", position);
						intent.putExtra("piclist", piclist);
						AuctionShow.this.startActivity(intent);
					}
				});
				

				views.add(view);
				// There is one 10×10 dot per picture. The first starts focused, matching the
				// ViewPager's initial page 0. A fresh layout from initViews means dots never pile
				// up across reloads.
				ImageView dot = new ImageView(context);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						10, 10);
				layoutParams.setMargins(5, 5, 5, 5);
				dot.setLayoutParams(layoutParams);

				if (i == 0) {
					dot.setBackgroundResource(R.drawable.dot_focus);
				} else {
					dot.setBackgroundResource(R.drawable.dot_normal);
				}
				linearLayout.addView(dot);
				dots.add(dot);
			}

			SlideAdapter adapter = new SlideAdapter(context, views);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Refocuses the dots on every page change; selecting page 2 of 4 focuses dot 2
					// and resets dots 0, 1 and 3.
					for (int i = 0; i < dots.size(); i++) {
						if (i == position) {
							dots.get(i).setBackgroundResource(
									R.drawable.dot_focus);
						} else {
							dots.get(i).setBackgroundResource(
									R.drawable.dot_normal);
						}
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
		}
	}

	/**
	 * Sends the typed price string unchanged. A null response raises an alert. A non-null message
	 * from check() is shown as a toast. Otherwise the page reloads to show the new current price
	 * and the next pre-filled bid.
	 */
	private void bid(String auction_price) {
		new AsyncTask<String, Integer, Void>() {
			@Override
			protected Void doInBackground(String[] params) {
				JSON = myApp.getAppApi().auctionBid(actid, params[0]);
				return null;
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在提交出价");
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				if (JSON == null) {
					Util.alert(context, "无法连接到服务器，请重试");
				} else if (myApp.getAppApi().check(JSON) != null) {
					Toast.makeText(context, myApp.getAppApi().check(JSON),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "出价成功", Toast.LENGTH_LONG).show();
					loadRow();
				}
			}
		}.execute(auction_price);
	}

	/**
	 * Works like bid but sends the maximum price and the step as params[0] and params[1].
	 */
	private void autoBid(String price_max, String price_step) {
		new AsyncTask<String, Integer, Void>() {
			@Override
			protected Void doInBackground(String[] params) {
				JSON = myApp.getAppApi().auctionAutoBid(actid, params[0],
						params[1]);
				return null;
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				// Unlike the manual bid's dialog, this one cannot be dismissed with back while the
				// request runs.
				progressDialog.setCancelable(false);
				progressDialog.setMessage("正在提交自动出价");
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				if (JSON == null) {
					Util.alert(context, "无法连接到服务器，请重试");
				} else if (myApp.getAppApi().check(JSON) != null) {
					Toast.makeText(context, myApp.getAppApi().check(JSON),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "自动出价成功", Toast.LENGTH_LONG).show();
					loadRow();
				}
			}
		}.execute(price_max, price_step);
	}
}
