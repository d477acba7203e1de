package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourite of the user: a thread or a forum, with the title shown in the list.
 */
public class BaseFav extends Base {

    /**
     * 1: id is a thread's tid. 2: id is a forum's fid.
     */
    private int type;
    private int id;
    private String title;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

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

    /**
     * "type" and "id" are required and read in that order. If one fails, it and the later fields
     * stay at their defaults (0 and a null title), yet the row is returned. An absent "title"
     * gives "".
     */
    public static BaseFav decode(JSONObject json) {
        BaseFav row = null;
        try {
            row = new BaseFav();
            row.setType(json.getInt("type"));
            row.setId(json.getInt("id"));
            row.setTitle(json.optString("title"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A JSONException gives a partial list. ClassCastException from a non-object element and
     * NullPointerException from a null array are not caught.
     */
    public static List<BaseFav> decodeList(JSONArray jsonList) {
        List<BaseFav> rows = new ArrayList<>();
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
