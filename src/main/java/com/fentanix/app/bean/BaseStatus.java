/*
 * Holds an integer id and a name, decoded from a JSON object. decodeList decodes each array
 * element in order. Both keys are required.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseStatus extends Base {

    private int id;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Keys are read id first, then name. Without "name", the id is set and name stays null.
     * Without "id", both stay at defaults.
     */
    public static BaseStatus decode(JSONObject json) {
        BaseStatus row = null;
        try {
            row = new BaseStatus();
            row.setId(json.getInt("id"));
            row.setName(json.getString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Because any Exception is caught, a bad element ends the list early rather than throwing.
     */
    public static List<BaseStatus> decodeList(JSONArray jsonList) {
        List<BaseStatus> rows = new ArrayList<>();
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
