/*
 * Holds one record with an integer mcid, a last title, a rusername and a last timestamp, filled
 * from a JSON object by decode. decodeList turns a JSON array into a list by calling decode on
 * each element in order. Only "mcid" is required; the other three keys fall back to defaults when
 * absent.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMc extends Base {

    private int mcid;
    private String lastTitle;
    private String rusername;
    private int lastTimestamp;

    public void setMcid(int mcid) {
        this.mcid = mcid;
    }

    public int getMcid() {
        return mcid;
    }

    public void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public void setRusername(String rusername) {
        this.rusername = rusername;
    }

    public String getRusername() {
        return rusername;
    }

    public void setLastTimestamp(int lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public int getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * The row is created before any key is read, so a failing read still returns it. If "mcid" is
     * missing, getInt throws, the catch prints the trace and every field keeps its default of 0 or
     * null. Missing optional keys give "" or 0 instead.
     */
    public static BaseMc decode(JSONObject json) {
        BaseMc row = null;
        try {
            row = new BaseMc();
            row.setMcid(json.getInt("mcid"));
            row.setLastTitle(json.optString("last_title"));
            row.setRusername(json.optString("rusername"));
            row.setLastTimestamp(json.optInt("last_timestamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Catches only JSONException, so an element that is not a JSONObject makes the cast throw
     * ClassCastException out of this method.
     */
    public static List<BaseMc> decodeList(JSONArray jsonList) {
        List<BaseMc> rows = new ArrayList<>();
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
