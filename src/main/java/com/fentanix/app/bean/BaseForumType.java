package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread type (category) of a forum, offered in the posting forms' type spinner.
 */
public class BaseForumType extends Base {

    private int typeid;
    private String typeName;

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * "typeid" is required. If it fails, the row is still returned with typeid 0 and a null name.
     * An absent "typename" gives "".
     */
    public static BaseForumType decode(JSONObject json) {
        BaseForumType row = null;
        try {
            row = new BaseForumType();
            row.setTypeid(json.getInt("typeid"));
            row.setTypeName(json.optString("typename"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A JSONException gives a partial list. ClassCastException from a non-object element and
     * NullPointerException from a null array are not caught.
     */
    public static List<BaseForumType> decodeList(JSONArray jsonList) {
        List<BaseForumType> rows = new ArrayList<>();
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
