/*
 * Holds one thread's price and transaction data decoded from a JSON object, with plain accessors
 * for each field. decode builds a single instance, and decodeList runs decode on each element of
 * an array. tid and uid are required keys. Every other key is read with an opt call, so when it is
 * absent it becomes the library's default instead of causing an error.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseThreadInfo extends Base {
	private int tid;
	private int uid;
	private int priceStart;
	private int price;
	private int postFee;
	private int trxPrice;
	private int trxUid;
	private String trxUsername;
	private int trxTimestamp;
	private int orderid;

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getTid() {
		return tid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public void setPriceStart(int priceStart) {
		this.priceStart = priceStart;
	}

	public int getPriceStart() {
		return priceStart;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPrice() {
		return price;
	}

	public void setPostFee(int postFee) {
		this.postFee = postFee;
	}

	public int getPostFee() {
		return postFee;
	}

	public void setTrxPrice(int trxPrice) {
		this.trxPrice = trxPrice;
	}

	public int getTrxPrice() {
		return trxPrice;
	}

	public void setTrxUid(int trxUid) {
		this.trxUid = trxUid;
	}

	public int getTrxUid() {
		return trxUid;
	}

	public void setTrxUsername(String trxUsername) {
		this.trxUsername = trxUsername;
	}

	public String getTrxUsername() {
		return trxUsername;
	}

	public void setTrxTimestamp(int trxTimestamp) {
		this.trxTimestamp = trxTimestamp;
	}

	public int getTrxTimestamp() {
		return trxTimestamp;
	}

	public void setOrderid(int orderid) {
		this.orderid = orderid;
	}

	public int getOrderid() {
		return orderid;
	}

	/**
	 * getInt runs before any opt call. If tid or uid is missing, the exception is printed and a
	 * half-filled row is returned, not null. For example, JSON with tid but no uid yields a row
	 * whose tid is set and whose other fields keep their initial values.
	 */
	public static BaseThreadInfo decode(JSONObject json) {
		BaseThreadInfo row = null;
		try {
			row = new BaseThreadInfo();
			row.setTid(json.getInt("tid"));
			row.setUid(json.getInt("uid"));
			row.setPriceStart(json.optInt("price_start"));
			row.setPrice(json.optInt("price"));
			row.setPostFee(json.optInt("post_fee"));
			row.setTrxPrice(json.optInt("trx_price"));
			row.setTrxUid(json.optInt("trx_uid"));
			// optString gives the library default when the key is absent, so the field is not left
			// null by a missing key.
			row.setTrxUsername(json.optString("trx_username"));
			row.setTrxTimestamp(json.optInt("trx_timestamp"));
			row.setOrderid(json.optInt("orderid"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * A JSONException from get(i) ends the loop and returns the rows decoded so far. A non-object
	 * element causes a ClassCastException, which this catch does not handle, so it reaches the
	 * caller.
	 */
	public static List<BaseThreadInfo> decodeList(JSONArray jsonList) {
		List<BaseThreadInfo> rows = new ArrayList<BaseThreadInfo>();
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				rows.add(decode((JSONObject) jsonList.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rows;
	}
}
