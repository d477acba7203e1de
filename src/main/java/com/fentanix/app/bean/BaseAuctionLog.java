package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bid of an auction: who bid, how much (in fen) and when (unix seconds).
 */
public class BaseAuctionLog extends Base {

    private int id;
    private String username;
    private int price;
    private int createTimestamp;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * "id" is required. If it fails, every field stays at its default (0 and a null username), yet
     * the row is returned. Absent optional keys give "" or 0.
     */
    public static BaseAuctionLog decode(JSONObject json) {
        BaseAuctionLog row = null;
        try {
            row = new BaseAuctionLog();
            row.setId(json.getInt("id"));
            row.setUsername(json.optString("username"));
            row.setPrice(json.optInt("price"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A JSONException gives a partial list. ClassCastException from a non-object element and
     * NullPointerException from a null array are not caught.
     */
    public static List<BaseAuctionLog> decodeList(JSONArray jsonList) {
        List<BaseAuctionLog> rows = new ArrayList<>();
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
