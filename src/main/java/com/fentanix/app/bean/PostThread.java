/*
 * Base input for a thread post, which subclasses extend with type-specific fields. Each instance
 * gets its own upFiles and aids lists.
 */
package com.fentanix.app.bean;

import java.util.ArrayList;
import java.util.List;

public class PostThread {

    public int fid = 0;
    public int typeid = 0;
    public String title = "";
    public String content = "";
    public List<String> upFiles = new ArrayList<>();
    public List<Integer> aids = new ArrayList<>();
    public String mypassword = "";
    
}
