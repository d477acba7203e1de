/*
 * Holds one entry with a spid, a spname and a status, decoded from a JSON object. decodeList
 * decodes each element of a JSON array in order. Every key is optional.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseSpecial extends Base {

    private int spid;
    private String spname;
    private String status;

    public void setSpid(int spid) {
        this.spid = spid;
    }

    public int getSpid() {
        return spid;
    }

    public void setSpname(String spname) {
        this.spname = spname;
    }

    public String getSpname() {
        return spname;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Every read uses optInt or optString, so missing keys never throw; they give 0 or "" instead.
     * The status comes from the "__status__" key, not "status".
     */
    public static BaseSpecial decode(JSONObject json) {
        BaseSpecial special = null;
        try {
            special = new BaseSpecial();
            special.setSpid(json.optInt("spid"));
            special.setSpname(json.optString("spname"));
            special.setStatus(json.optString("__status__"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return special;
    }

    /**
     * The catch covers every Exception, so a non-object element or a null array stops the loop and
     * returns the entries decoded before it.
     */
    public static List<BaseSpecial> decodeList(JSONArray jsonList) {
        List<BaseSpecial> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }
}
