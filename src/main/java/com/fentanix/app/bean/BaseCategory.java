package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auction category: its id and its name.
 */
public class BaseCategory extends Base {

    private int cateid;
    private String catename;

    public void setCateid(int cateid) {
        this.cateid = cateid;
    }

    public int getCateid() {
        return cateid;
    }

    public void setCatename(String catename) {
        this.catename = catename;
    }

    public String getCatename() {
        return catename;
    }

    /**
     * "cateid" is required. If it fails, the row is still returned with cateid 0 and a null name.
     * An absent "catename" gives "".
     */
    public static BaseCategory decode(JSONObject json) {
        BaseCategory row = null;
        try {
            row = new BaseCategory();
            row.setCateid(json.getInt("cateid"));
            row.setCatename(json.optString("catename"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A JSONException gives a partial list. ClassCastException from a non-object element and
     * NullPointerException from a null array are not caught.
     */
    public static List<BaseCategory> decodeList(JSONArray jsonList) {
        List<BaseCategory> rows = new ArrayList<>();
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
