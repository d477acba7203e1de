/*
 * Decodes a type name from JSON, for one object or for each object in an array.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseType extends Base {
	private String typeName;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

	public static BaseType decode(JSONObject json) {
		BaseType baseType = null;
		try {
			baseType = new BaseType();
			// A missing "typename" makes getString throw. The exception is printed and the
			// instance comes back with a null name.
			baseType.setTypeName(json.getString("typename"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseType;
	}

	public static List<BaseType> decodeList(JSONArray jsonList) {
		List<BaseType> baseTypes = new ArrayList<BaseType>();
		try {
			for(int i = 0; i < jsonList.length(); i++) {
				baseTypes.add(decode((JSONObject) jsonList.get(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseTypes;
	}
}
