/*
 * Holds one post decoded from a JSON object: pid, tid and fid, an isfirst flag, title, author id
 * and name, creation timestamp, content, __floor__, info price and signature. decode reads almost
 * every key strictly, and decodeList decodes each element of a JSON array in order. Both catch
 * only JSONException, so other exceptions reach the caller.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePost extends Base {

    private int pid;
    private int tid;
    private int fid;
    private int isfirst;
    private String title;
    private int authorid;
    private String author;
    private int createTimestamp;
    private String content;
    /**
     * Mirrors the JSON key of the same name and is reached through set__floor__ and get__floor__.
     */
    private int __floor__;
    private int infoPrice;
    private String signature;

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getFid() {
        return fid;
    }

    public void setIsfirst(int isfirst) {
        this.isfirst = isfirst;
    }

    public int getIsfirst() {
        return isfirst;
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

    public void setCreateTimestamp(int createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getCreateTimestamp() {
        return createTimestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void set__floor__(int __floor__) {
        this.__floor__ = __floor__;
    }

    public int get__floor__() {
        return __floor__;
    }

    public void setInfoPrice(int infoPrice) {
        this.infoPrice = infoPrice;
    }

    public int getInfoPrice() {
        return infoPrice;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Every key except "authorid" is read with getInt or getString, so any missing one throws. The
     * post is already created, so it is returned with the fields read before the failure set and
     * the rest at 0 or null. For example, without "author", pid through authorid are set while
     * author, timestamp, content, __floor__, info price and signature stay default. A null json
     * throws NullPointerException, which this catch does not cover.
     */
    public static BasePost decode(JSONObject json) {
        BasePost post = null;
        try {
            post = new BasePost();
            post.setPid(json.getInt("pid"));
            post.setTid(json.getInt("tid"));
            post.setFid(json.getInt("fid"));
            post.setIsfirst(json.getInt("isfirst"));
            post.setTitle(json.getString("title"));
            // optInt gives 0 when "authorid" is absent, so a missing author id never stops
            // decoding.
            post.setAuthorid(json.optInt("authorid"));
            post.setAuthor(json.getString("author"));
            post.setCreateTimestamp(json.getInt("create_timestamp"));
            post.setContent(json.getString("content"));
            post.set__floor__(json.getInt("__floor__"));
            post.setInfoPrice(json.getInt("info_price"));
            post.setSignature(json.getString("signature"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post;
    }

    public static List<BasePost> decodeList(JSONArray jsonList) {
        List<BasePost> posts = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // A non-object element throws ClassCastException, which is not caught here and
                // aborts the whole list.
                posts.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return posts;
    }

}
