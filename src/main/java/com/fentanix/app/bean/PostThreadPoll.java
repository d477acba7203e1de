/*
 * Extends PostThread without adding fields, so it carries exactly the base thread inputs.
 */
package com.fentanix.app.bean;

public class PostThreadPoll extends PostThread {




}
