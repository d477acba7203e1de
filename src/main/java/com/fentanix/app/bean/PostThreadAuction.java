/*
 * Adds auction prices as "0.00"-style strings and a time limit defaulting to "0H" to the base
 * thread input.
 */
package com.fentanix.app.bean;

public class PostThreadAuction extends PostThread {
    public String priceStart = "0.00";
    public String priceStep = "0.00";
    public String priceReserve = "0.00";
    public String priceBuyout = "0.00";
    public String postFee = "0.00";
    public String timeLimited = "0H";
}
