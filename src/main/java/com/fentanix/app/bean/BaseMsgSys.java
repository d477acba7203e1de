/*
 * Holds one system message with an id, title, content and creation timestamp, decoded from a JSON
 * object. decodeList maps a JSON array element by element through decode. "id" is required, while
 * title, content and timestamp default to "", "" and 0.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMsgSys extends Base {

    private int id;
    private String title;
    private String content;
    private int createTimestamp;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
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

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * A missing "id" throws at the first read, so the returned row keeps 0 and null in every
     * field. Because the catch covers Exception, a null json is absorbed the same way.
     */
    public static BaseMsgSys decode(JSONObject json) {
        BaseMsgSys row = null;
        try {
            row = new BaseMsgSys();
            row.setId(json.getInt("id"));
            row.setTitle(json.optString("title"));
            row.setContent(json.optString("content"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseMsgSys> decodeList(JSONArray jsonList) {
        List<BaseMsgSys> rows = new ArrayList<>();
        try {
            // Rows keep array order. An element that is not a JSONObject throws a
            // ClassCastException here, and the JSONException catch does not stop it.
            for (int i = 0; i < jsonList.length(); i++) {
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
