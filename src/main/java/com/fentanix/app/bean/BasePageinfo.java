/*
 * Holds paging figures read from a JSON object: page size, total, total page count, current page,
 * start and end. decode is the only factory, and each of its six keys is read with getInt and is
 * required.
 */
package com.fentanix.app.bean;

import org.json.JSONObject;

public class BasePageinfo extends Base {

    private int pagesize;
    private int total;
    private int totalpage;
    private int page;
    private int start;
    private int end;

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setTotalpage(int totalpage) {
        this.totalpage = totalpage;
    }

    public int getTotalpage() {
        return totalpage;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Keys are read in field order, so the first missing key stops decoding and every later field
     * stays 0. For example, without "totalpage", pagesize and total are set while totalpage, page,
     * start and end remain 0. The object is still returned.
     */
    public static BasePageinfo decode(JSONObject json) {
        BasePageinfo pageinfo = null;
        try {
            pageinfo = new BasePageinfo();
            pageinfo.setPagesize(json.getInt("pagesize"));
            pageinfo.setTotal(json.getInt("total"));
            pageinfo.setTotalpage(json.getInt("totalpage"));
            pageinfo.setPage(json.getInt("page"));
            pageinfo.setStart(json.getInt("start"));
            pageinfo.setEnd(json.getInt("end"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageinfo;
    }
}
