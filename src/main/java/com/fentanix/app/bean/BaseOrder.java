/*
 * Holds one order with an order id, an items string, a status string, an integer amount and a
 * creation timestamp, decoded from a JSON object. decodeList builds a list by decoding each array
 * element in turn. Only "orderid" must be present; the rest default.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseOrder extends Base {

    private int orderid;
    private String items;
    private String status;
    private int amount;
    private int createTimestamp;

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getItems() {
        return items;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * The order is created before reading, so when "orderid" is missing the catch prints the trace
     * and an order with all fields at 0 or null is returned. Keys read after it never throw.
     */
    public static BaseOrder decode(JSONObject json) {
        BaseOrder row = null;
        try {
            row = new BaseOrder();
            row.setOrderid(json.getInt("orderid"));
            row.setItems(json.optString("items"));
            row.setStatus(json.optString("status"));
            // An absent or non-numeric "amount" becomes 0, so 0 here does not tell a real zero
            // apart from a missing key.
            row.setAmount(json.optInt("amount"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseOrder> decodeList(JSONArray jsonList) {
        List<BaseOrder> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // A non-object element escapes as ClassCastException, because only JSONException
                // is caught.
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
