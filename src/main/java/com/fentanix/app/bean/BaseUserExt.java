/*
 * Carries a user's profile and counters in public fields, filled from JSON by decode. Counts such
 * as threads, posts and credits are kept as strings, not numbers. decode reads fixed keys first
 * and then copies every entry of the nested "__extcredits__" object into extCredits. decodeList
 * applies decode to each array element.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseUserExt extends Base {
    public int uid = 0;
    public String username = "";
    public String avatar = "";
    /**
     * decode overwrites these "0" values with the result of optString, so they hold only for
     * instances that are not built through decode.
     */
    public String threads = "0";
    public String posts = "0";
    public String credits = "0";
    public String gname = "";
    public String digests = "0";
    public int regtime = 0;
    public int lastTimestamp = 0;
    public String signature = "";
    /**
     * Each instance gets its own map, so separate users never share credit entries.
     */
    public Map<String, String> extCredits = new HashMap<>();
    
    public static BaseUserExt decode(JSONObject json) {
        BaseUserExt row = null;
        try {
            row = new BaseUserExt();
            // uid and username are the only required keys. If one is missing, the extCredits loop
            // is skipped and the map stays empty.
            row.uid = json.getInt("uid");
            row.username = json.getString("username");
            row.avatar = json.optString("avatar");
            row.threads = json.optString("threads");
            row.posts = json.optString("posts");
            row.credits = json.optString("credits");
            row.gname = json.optString("gname");
            row.digests = json.optString("digests");
            row.regtime = json.optInt("regtime");
            row.lastTimestamp = json.optInt("last_timestamp");
            row.signature = json.optString("signature");
            // optJSONObject returns null when the key is absent or is not an object. In that case
            // the block is skipped and the map stays empty.
            JSONObject extCredits = json.optJSONObject("__extcredits__");
            if (extCredits != null) {
                Iterator<String> iterator = extCredits.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // optString turns non-string values into text, so {"2":15} is stored as the
                    // key "2" with the value "15".
                    String value = extCredits.optString(key);
                    row.extCredits.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }

    public static List<BaseUserExt> decodeList(JSONArray jsonList) {
        List<BaseUserExt> users = new ArrayList<BaseUserExt>();
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                users.add(decode((JSONObject) jsonList.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }
	
}
