/*
 * Holds one message with its id, mcid, sender username, content and creation timestamp, decoded
 * from a JSON object. decodeList applies decode to each element of a JSON array in array order.
 * Only "id" is read with getInt and must be present; the other keys default when absent.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMsg extends Base {

    private int id;
    private int mcid;
    private String senderUsername;
    private String content;
    private int createTimestamp;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setMcid(int mcid) {
        this.mcid = mcid;
    }

    public int getMcid() {
        return mcid;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * The row exists before any read, so a missing "id" throws at the first setter, the trace is
     * printed and the returned row has every field at 0 or null. A null json also lands in this
     * catch as a NullPointerException.
     */
    public static BaseMsg decode(JSONObject json) {
        BaseMsg row = null;
        try {
            row = new BaseMsg();
            row.setId(json.getInt("id"));
            // optInt yields 0 for a missing or non-numeric value, and optString yields "" for a
            // missing key.
            row.setMcid(json.optInt("mcid"));
            row.setContent(json.optString("content"));
            row.setSenderUsername(json.optString("sender_username"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseMsg> decodeList(JSONArray jsonList) {
        List<BaseMsg> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // An element that is not a JSONObject throws ClassCastException, which is not a
                // JSONException, so it leaves this method instead of being caught.
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
