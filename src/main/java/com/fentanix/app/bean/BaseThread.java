/*
 * Holds one thread summary decoded from a JSON object: fid, tid, title, author id and name,
 * special, view and reply counts, creation timestamp, showtype and mtype. decode reads fid, tid
 * and title strictly, and every other key optionally. decodeList builds a list by decoding each
 * element of a JSON array in order.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseThread extends Base {

    private int fid;
    private int tid;
    private String title;
    private int authorid;
    private String author;
    private int special;
    private int views;
    private int replies;
    private int createTimestamp;
    private int showtype;
    private int mtype;

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getFid() {
        return fid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setSpecial(int special) {
        this.special = special;
    }

    public int getSpecial() {
        return special;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getViews() {
        return views;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getReplies() {
        return replies;
    }

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    public void setShowtype(int showtype) {
        this.showtype = showtype;
    }

    public int getShowtype() {
        return showtype;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    public int getMtype() {
        return mtype;
    }

    /**
     * The row is created first, and the strict reads come first. A missing "fid" leaves every
     * field default. A missing "title" keeps fid and tid set and leaves title null with every
     * later field 0 or null. A null json is caught as a NullPointerException.
     */
    public static BaseThread decode(JSONObject json) {
        BaseThread row = null;
        try {
            row = new BaseThread();
            row.setFid(json.getInt("fid"));
            row.setTid(json.getInt("tid"));
            row.setTitle(json.getString("title"));
            // From here on, optInt and optString return 0 or "" for absent keys, so decoding past
            // title never throws. For example, a thread with no "views" key still decodes, with
            // views 0.
            row.setAuthorid(json.optInt("authorid"));
            row.setAuthor(json.optString("author"));
            row.setSpecial(json.optInt("special"));
            row.setViews(json.optInt("views"));
            row.setReplies(json.optInt("replies"));
            row.setCreateTimestamp(json.optInt("create_timestamp"));
            row.setShowtype(json.optInt("showtype"));
            row.setMtype(json.optInt("mtype"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseThread> decodeList(JSONArray jsonList) {
        List<BaseThread> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // Only JSONException is caught, so a non-object element escapes as
                // ClassCastException and no list is returned.
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
