/*
 * Holds an is_need_pay integer and a need_pay_fee string decoded from a JSON object. decodeList
 * decodes each element of a JSON array in order. Both keys are required.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasePayInfo extends Base {

    private int isNeedPay;
    private String needPayFee;

    public void setIsNeedPay(int isNeedPay) {
        this.isNeedPay = isNeedPay;
    }

    public int getIsNeedPay() {
        return isNeedPay;
    }

    public void setNeedPayFee(String needPayFee) {
        this.needPayFee = needPayFee;
    }

    public String getNeedPayFee() {
        return needPayFee;
    }

    /**
     * A missing "is_need_pay" leaves both fields at defaults. A missing "need_pay_fee" keeps the
     * integer and leaves the fee null.
     */
    public static BasePayInfo decode(JSONObject json) {
        BasePayInfo row = null;
        try {
            row = new BasePayInfo();
            row.setIsNeedPay(json.getInt("is_need_pay"));
            row.setNeedPayFee(json.getString("need_pay_fee"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * The catch covers every Exception, so a non-object element or a null array ends the loop
     * quietly and returns the rows decoded so far.
     */
    public static List<BasePayInfo> decodeList(JSONArray jsonList) {
        List<BasePayInfo> rows = new ArrayList<>();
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
