/*
 * Holds message input: a usernames string, content and mcid, which start as null and 0.
 */
package com.fentanix.app.bean;

public class PostMsg {

    public String usernames;
    public String content;
    public int mcid;
    
}
