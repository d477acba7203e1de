/*
 * Adds price and postFee to the base thread input, both strings that default to "0.00".
 */
package com.fentanix.app.bean;

public class PostThreadInfo extends PostThread {
    public String price = "0.00";
    public String postFee = "0.00";
}
