/*
 * Holds one auction entry for a thread: the tid, price figures (current, start, step, reserve,
 * buyout), a post fee, timestamps, a countdown string, a time-limit string, the auction username
 * and two separate status strings. decode fills it from a JSON object, and decodeList decodes each
 * element of a JSON array in order. Only "tid" is required, so most entries decode fully even when
 * sparse.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseThreadAuction extends Base {

    private int tid;
    private int auctionPrice;
    private int createTimestamp;
    /**
     * Kept as the raw string from the "countdown" key. It is not derived from startTimestamp or
     * endTimestamp.
     */
    private String countdown;
    private int priceStart;
    private int priceStep;
    private int priceReserve;
    private int priceBuyout;
    private int postFee;
    /**
     * Stored as a string read from "time_limited", not as a number.
     */
    private String timeLimited;
    private String auctionUsername;
    /**
     * auctionStatus and __status__ come from the different keys "auction_status" and "__status__",
     * and are never combined.
     */
    private String auctionStatus;
    private String __status__;
    private int startTimestamp;
    private int endTimestamp;

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setAuctionPrice(int auctionPrice) {
        this.auctionPrice = auctionPrice;
    }

    public int getAuctionPrice() {
        return auctionPrice;
    }

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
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

    public void setPriceStep(int priceStep) {
        this.priceStep = priceStep;
    }

    public int getPriceStep() {
        return priceStep;
    }

    public void setPriceReserve(int priceReserve) {
        this.priceReserve = priceReserve;
    }

    public int getPriceReserve() {
        return priceReserve;
    }

    public void setPriceBuyout(int priceBuyout) {
        this.priceBuyout = priceBuyout;
    }

    public int getPriceBuyout() {
        return priceBuyout;
    }

    public void setPostFee(int postFee) {
        this.postFee = postFee;
    }

    public int getPostFee() {
        return postFee;
    }

    public void setTimeLimited(String timeLimited) {
        this.timeLimited = timeLimited;
    }

    public String getTimeLimited() {
        return timeLimited;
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

    public void set__status__(String __status__) {
        this.__status__ = __status__;
    }

    public String get__status__() {
        return __status__;
    }

    public void setStartTimestamp(int startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getStartTimestamp() {
        return startTimestamp;
    }

    public void setEndTimestamp(int endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getEndTimestamp() {
        return endTimestamp;
    }

    /**
     * Only "tid" is read with getInt. If it is missing, the exception fires before any setter, so
     * the returned row has every int at 0 and every string at null. All later reads are optional
     * and cannot throw.
     */
    public static BaseThreadAuction decode(JSONObject json) {
        BaseThreadAuction row = null;
        try {
            row = new BaseThreadAuction();
            row.setTid(json.getInt("tid"));
            // Each optInt gives 0 for a missing or non-numeric value. For example, a JSON object
            // holding only "tid" and "price_start" decodes with priceStart set and auctionPrice,
            // priceStep, priceReserve, priceBuyout and postFee all 0.
            row.setAuctionPrice(json.optInt("auction_price"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
            // optString gives "" for a missing key, so after a successful tid read these string
            // fields are "" rather than null.
            row.setCountdown(json.optString("countdown"));
            row.setPriceStart(json.optInt("price_start"));
            row.setPriceStep(json.optInt("price_step"));
            row.setPriceReserve(json.optInt("price_reserve"));
            row.setPriceBuyout(json.optInt("price_buyout"));
            row.setPostFee(json.optInt("post_fee"));
            row.setTimeLimited(json.optString("time_limited"));
            row.setAuctionUsername(json.optString("auction_username"));
            row.setAuctionStatus(json.optString("auction_status"));
            // Read from the literal key "__status__", which is separate from "auction_status" read
            // just above.
            row.set__status__(json.optString("__status__"));
            // Start and end timestamps are held in int fields, so each one is limited to the int
            // range.
            row.setStartTimestamp(json.optInt("start_timestamp"));
            row.setEndTimestamp(json.optInt("end_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseThreadAuction> decodeList(JSONArray jsonList) {
        List<BaseThreadAuction> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // The cast requires each element to be a JSONObject. Any other element throws
                // ClassCastException, which the JSONException catch does not cover.
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
