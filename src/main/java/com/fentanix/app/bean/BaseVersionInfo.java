/*
 * Describes an app version by a numeric code, a version string, a url and a dscr text, decoded
 * from JSON one object at a time or for each element of an array.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseVersionInfo extends Base {
	/**
	 * These defaults apply only until decode runs. decode replaces version, url and dscr with the
	 * result of optString even when those keys are absent.
	 */
	private int verCode = 0;
	private String version = "0.0.0";
	private String url = "";
	private String dscr = "";

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setDscr(String dscr) {
		this.dscr = dscr;
	}

	public String getDscr() {
		return dscr;
	}

	public static BaseVersionInfo decode(JSONObject json) {
		BaseVersionInfo row = null;
		try {
			row = new BaseVersionInfo();
			// verCode is the only required key. getInt runs first, so when verCode is missing the
			// exception is printed and all four fields keep their initial values.
			row.setVerCode(json.getInt("verCode"));
			row.setVersion(json.optString("version"));
			row.setUrl(json.optString("url"));
			row.setDscr(json.optString("dscr"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * A JSONException stops the loop and returns the entries decoded so far. A non-object element
	 * causes a ClassCastException, which this catch does not handle.
	 */
	public static List<BaseVersionInfo> decodeList(JSONArray jsonList) {
		List<BaseVersionInfo> rows = new ArrayList<BaseVersionInfo>();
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
