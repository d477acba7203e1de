package com.fentanix.app.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Superclass of every bean. Its helpers pull a nested array or object out of a server reply.
 */
public class Base {

    /**
     * The array under "name". A missing key or a value that is not an array gives an empty array,
     * so decodeList and loops over it get no rows. A null json throws NullPointerException.
     */
    public static JSONArray getArray(JSONObject json, String name) {
        JSONArray array = json.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * The object under "name", or null when the key is missing or not an object. Each decode
     * then decides what a null json gives. A null json throws NullPointerException.
     */
    public static JSONObject getObject(JSONObject json, String name) {
        return json.optJSONObject(name);
    }
}
