package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forum (board) row decoded from JSON. Only "fid" is required.
 */
public class BaseForum extends Base {

    private int fid;
    private String name;
    /**
     * Bit 1: a folder with sub-forums (opens ForumList). Bit 2: a board with threads.
     */
    private int viewset;
    /**
     * Bit mask of the post types the board allows: 1 thread, 2 poll, 4 auction, 8 info.
     */
    private int special;
    private int enableType;
    private int threads;
    private int posts;

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getFid() {
        return fid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setViewset(int viewset) {
        this.viewset = viewset;
    }

    public int getViewset() {
        return viewset;
    }

    public void setSpecial(int special) {
        this.special = special;
    }

    public int getSpecial() {
        return special;
    }

    public void setEnableType(int enableType) {
        this.enableType = enableType;
    }

    public int getEnableType() {
        return enableType;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getThreads() {
        return threads;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public int getPosts() {
        return posts;
    }

    /**
     * "fid" is read first. If it fails, or json is null, every field stays at its default (0 and a
     * null name), yet the row is returned, not null. Absent optional keys give "" or 0.
     */
    public static BaseForum decode(JSONObject json) {
        BaseForum row = null;
        try {
            row = new BaseForum();
            row.setFid(json.getInt("fid"));
            row.setName(json.optString("name"));
            row.setViewset(json.optInt("viewset"));
            row.setSpecial(json.optInt("special"));
            row.setEnableType(json.optInt("enable_type"));
            row.setThreads(json.optInt("threads"));
            row.setPosts(json.optInt("posts"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A JSONException gives a partial list. ClassCastException from a non-object element and
     * NullPointerException from a null array are not caught.
     */
    public static List<BaseForum> decodeList(JSONArray jsonList) {
        List<BaseForum> rows = new ArrayList<>();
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
