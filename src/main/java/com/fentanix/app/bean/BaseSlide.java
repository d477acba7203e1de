/*
 * Holds one slide with an integer type, an id, a picture url and a web url, decoded from a JSON
 * object. decodeList decodes each array element in order. Only "type" is required; the other three
 * keys default to 0 or "".
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSlide extends Base {

    private int type;
    private int id;
    private String picurl;
    private String weburl;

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

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getWeburl() {
        return weburl;
    }

    /**
     * When "type" is missing, getInt throws before any setter runs, so the returned slide has 0
     * and null in every field. The Exception catch also absorbs a null json.
     */
    public static BaseSlide decode(JSONObject json) {
        BaseSlide row = null;
        try {
            row = new BaseSlide();
            row.setType(json.getInt("type"));
            row.setId(json.optInt("id"));
            row.setPicurl(json.optString("picurl"));
            row.setWeburl(json.optString("weburl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseSlide> decodeList(JSONArray jsonList) {
        List<BaseSlide> rows = new ArrayList<>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                // Only JSONException is caught, so a non-object element propagates as
                // ClassCastException.
                rows.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
