/*
 * Holds a user's id, name, avatar and cookie, which default to 0 and empty strings. decode fills
 * in the first three from JSON, and decodeList applies decode to each array element. The cookie is
 * never read from JSON and changes only through setCookie.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseUser extends Base {
	
	private int uid = 0;
	private String username = "";
	private String avatar = "";
	private String cookie = "";

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	public String getCookie() {
		return cookie;
	}

	/**
	 * uid and username are required. If either is missing, the exception is printed and the caller
	 * gets an instance holding only what was set before the failure, such as uid set while
	 * username is still empty.
	 */
	public static BaseUser decode(JSONObject json) {
		BaseUser user = null;
		try {
			user = new BaseUser();
			user.setUid(json.getInt("uid"));
			user.setUsername(json.getString("username"));
			user.setAvatar(json.optString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	public static List<BaseUser> decodeList(JSONArray jsonList) {
		List<BaseUser> users = new ArrayList<BaseUser>();
		try {
			// Only JSONException is caught, so a non-object element causes a ClassCastException
			// that reaches the caller.
			for (int i = 0; i < jsonList.length(); i++) {
				users.add(decode((JSONObject) jsonList.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}
	
}
