package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auction row decoded from JSON. Only "actid" is required, and without it there is no row.
 */
public class BaseAuction extends Base {

    private int actid;
    private int cateid;
    private String title;
    private String content;
    /**
     * Picture URLs from the "piclist" array. Empty, not null, when the key is absent.
     */
    private String[] piclist;
    /**
     * String from "time_limited": "0H" (no fixed duration), "12H", "24H" or "48H".
     */
    private String timeLimited;
    private int spid;
    /**
     * From the "__status__" key: "pre" preview, "ing" running, "end" ended.
     */
    private String __status__;
    private String countdown;
    /**
     * Prices are whole fen (cents); Util.getRMB turns them into yuan text.
     */
    private int priceStart;
    private int auctionPrice;
    private int priceStep;
    private int priceBuyout;
    private int priceReserve;
    private int postFee;
    private String username;
    /**
     * Current top bidder.
     */
    private String auctionUsername;
    /**
     * "D" once the auction is dealt.
     */
    private String auctionStatus;

    public void setActid(int actid) {
        this.actid = actid;
    }

    public int getActid() {
        return actid;
    }

    public void setCateid(int cateid) {
        this.cateid = cateid;
    }

    public int getCateid() {
        return cateid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setPiclist(String[] piclist) {
        this.piclist = piclist;
    }

    public String[] getPiclist() {
        return piclist;
    }

    public void setTimeLimited(String timeLimited) {
        this.timeLimited = timeLimited;
    }

    public String getTimeLimited() {
        return timeLimited;
    }

    public void setSpid(int spid) {
        this.spid = spid;
    }

    public int getSpid() {
        return spid;
    }

    public void set__status__(String __status__) {
        this.__status__ = __status__;
    }

    public String get__status__() {
        return __status__;
    }

    public void setCountdown(String countdown) {
        this.countdown = countdown;
    }

    public String getCountdown() {
        return countdown;
    }

    public void setPriceStart(int priceStart) {
        this.priceStart = priceStart;
    }

    public int getPriceStart() {
        return priceStart;
    }

    public void setAuctionPrice(int auctionPrice) {
        this.auctionPrice = auctionPrice;
    }

    public int getAuctionPrice() {
        return auctionPrice;
    }

    public void setPriceStep(int priceStep) {
        this.priceStep = priceStep;
    }

    public int getPriceStep() {
        return priceStep;
    }

    public void setPriceBuyout(int priceBuyout) {
        this.priceBuyout = priceBuyout;
    }

    public int getPriceBuyout() {
        return priceBuyout;
    }

    public void setPriceReserve(int priceReserve) {
        this.priceReserve = priceReserve;
    }

    public int getPriceReserve() {
        return priceReserve;
    }

    public void setPostFee(int postFee) {
        this.postFee = postFee;
    }

    public int getPostFee() {
        return postFee;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setAuctionUsername(String auctionUsername) {
        this.auctionUsername = auctionUsername;
    }

    public String getAuctionUsername() {
        return auctionUsername;
    }

    public void setAuctionStatus(String auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    public String getAuctionStatus() {
        return auctionStatus;
    }

    /**
     * Returns null when json is null or "actid" is absent or not numeric (AuctionShow then reports
     * a missing record). Absent optional keys give "", 0 or an empty piclist.
     */
    public static BaseAuction decode(JSONObject json) {
        BaseAuction row = null;
        try {
            row = new BaseAuction();
            row.setActid(json.getInt("actid"));
            row.setCateid(json.optInt("cateid"));
            row.setTitle(json.optString("title"));
            row.setContent(json.optString("content"));
            JSONArray pics = json.optJSONArray("piclist");
            String[] piclist = new String[pics == null ? 0 : pics.length()];
            for (int i = 0; i < piclist.length; i++) {
                piclist[i] = pics.optString(i);
            }
            row.setPiclist(piclist);
            row.setTimeLimited(json.optString("time_limited"));
            row.setSpid(json.optInt("spid"));
            row.set__status__(json.optString("__status__"));
            row.setCountdown(json.optString("countdown"));
            row.setPriceStart(json.optInt("price_start"));
            row.setAuctionPrice(json.optInt("auction_price"));
            row.setPriceStep(json.optInt("price_step"));
            row.setPriceBuyout(json.optInt("price_buyout"));
            row.setPriceReserve(json.optInt("price_reserve"));
            row.setPostFee(json.optInt("post_fee"));
            row.setUsername(json.optString("username"));
            row.setAuctionUsername(json.optString("auction_username"));
            row.setAuctionStatus(json.optString("auction_status"));
        } catch (Exception e) {
            e.printStackTrace();
            row = null;
        }
        return row;
    }

    /**
     * A JSONException gives a partial list, and an element without "actid" adds a null row.
     * ClassCastException from a non-object element and NullPointerException from a null array
     * are not caught.
     */
    public static List<BaseAuction> decodeList(JSONArray jsonList) {
        List<BaseAuction> rows = new ArrayList<>();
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
