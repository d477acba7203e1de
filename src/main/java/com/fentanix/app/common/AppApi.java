/*
 * Wraps the forum server's HTTP API. Each public endpoint method builds a URL under apiUrl, then
 * either issues a GET through get, or packs form fields and image bytes into a list of small maps
 * and hands them to post. Both get and post open a fresh AndroidHttpClient per call and attach the
 * user's stored cookie taken from MyApp. Both parse the response body into a JSONObject and return
 * null when the request throws, the status is not 200 or the body is not JSON. Callers then read
 * the result with check, getRetcode and getError, where retcode 0 counts as success. Calls share
 * no state beyond the base URL and the MyApp reference.
 */
package com.fentanix.app.common;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fentanix.app.MyApp;
import com.fentanix.app.Util;
import com.fentanix.app.bean.PostAuction;
import com.fentanix.app.bean.PostMsg;
import com.fentanix.app.bean.PostReply;
import com.fentanix.app.bean.PostThread;
import com.fentanix.app.bean.PostThreadAuction;
import com.fentanix.app.bean.PostThreadInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every endpoint method blocks until the response arrives or one of the timeouts set in get and
 * post fires.
 */
public class AppApi {

    /**
     * Source of the auth cookie; get and post read it afresh on every request, so a cookie stored
     * after login applies to the next call without rebuilding this object.
     */
    private MyApp myApp;
    /**
     * Base for every endpoint URL, read once per instance from the system property fentanix.api,
     * with the built-in default used when the property is unset.
     */
    private String apiUrl = System.getProperty("fentanix.api", "https://api.forum.example");

    public AppApi(MyApp app) {
        myApp = app;
    }

    /**
     * Like every GET wrapper below, this returns the parsed JSON body, or null on network failure,
     * non-200 status or a non-JSON body.
     */
    public JSONObject checkVersion() {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/checkVersion/and");
        return obj;
    }

    public JSONObject getAbout() {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/getAbout");
        return obj;
    }

    public JSONObject addFav(int tid) {
        // The type parameter is fixed to thread, so this method can only add thread favourites.
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/addFav?type=thread&tid=" + tid);
        return obj;
    }

    public JSONObject getSlides() {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/getSlides");
        return obj;
    }

    public JSONObject getForumList(int parentId) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/forumList/" + parentId);
        return obj;
    }

    public JSONObject getThreadList(int fid, int page, String filter) {
        // filter is appended without encoding, unlike the search keywords, so it must already be
        // URL-safe; a value holding & or a space would change the query.
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/threadList/" + fid + "/" + page + "?filter=" + filter);
        return obj;
    }

    public JSONObject getPostList(int tid, int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/postList/" + tid + "/" + page);
        return obj;
    }

    public JSONObject getAuctionList(int cateId, int page,String statusFilter) {
        // statusFilter goes into the query unencoded, so it must already be URL-safe.
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/auctionList/" + cateId + "/" + page + "?f="+statusFilter);
        return obj;
    }

    public JSONObject getAuction(int actid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/auctionShow/" + actid);
        return obj;
    }

    public JSONObject getAuctionLogs(int actid, int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/auctionLog?actid=" + actid + "&page=" + page);
        return obj;
    }

    public JSONObject auctionBid(int actid, String price) {
        // All fields sit in one map because their names are distinct; post turns each entry into a
        // text part via String.valueOf, so actid 12 is sent as "12".
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("actid",actid);
        param.put("auction_price",price);
        params.add(param);
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/auctionBid", params, null);
        return obj;
    }

    /**
     * Sends the ceiling and step as strings exactly as given; no number check happens on the
     * client.
     */
    public JSONObject auctionAutoBid(int actid, String maxPrice,String stepPrice) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("actid",actid);
        param.put("price_max",maxPrice);
        param.put("price_step",stepPrice);
        params.add(param);
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/auctionAutoBid", params, null);
        return obj;
    }

    public JSONObject initPostThread(int fid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/postThread?fid=" + fid);
        return obj;
    }

    public JSONObject initPostAuction(int fid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/postAuction?fid=" + fid);
        return obj;
    }

    public JSONObject initPostInfo(int fid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/postInfo?fid=" + fid);
        return obj;
    }

    public JSONObject initPostReply(int fid,int tid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/postReply?fid=" + fid+"&tid="+tid);
        return obj;
    }

    public JSONObject initPostModify(int fid,int tid,int pid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl+"/postModify?fid=" + fid+"&tid="+tid+"&pid="+pid);
        return obj;
    }

    /**
     * Builds the text fields and attachment ids as params and the raw images as a separate file
     * list, because post sends the two lists as different part types.
     */
    public JSONObject postThread(PostThread pt) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("fid",pt.fid);
        param.put("typeid",pt.typeid);
        param.put("title",pt.title);
        param.put("content",pt.content);
        param.put("mypassword",pt.mypassword);
        params.add(param);

        // Each attachment id gets its own map because one HashMap cannot hold the key aids[]
        // twice; with aids [7, 9] the list gains two maps and post emits two aids[] parts.
        for(int i=0;i<pt.aids.size();i++) {
            Map map = new HashMap();
            map.put("aids[]",pt.aids.get(i));
            params.add(map);
        }
        // Each entry must be a byte array, since post casts every file value to byte[] and labels
        // it as a JPEG.
        List upFiles = new ArrayList();
        for(int i=0;i<pt.upFiles.size();i++) {
            Map map = new HashMap();
            map.put("upfiles[]",pt.upFiles.get(i));
            upFiles.add(map);
        }

        JSONObject obj = this.post(this.myApp, this.apiUrl + "/postThread", params, upFiles);
        return obj;

    }

    public JSONObject postReply(PostReply pr) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("fid",pr.fid);
        param.put("tid",pr.tid);
        param.put("content",pr.content);
        param.put("bidtype",pr.bidType);
        param.put("bargain_price",pr.bargainPrice);
        param.put("auction_price",pr.auctionPrice);
        param.put("dealpid",pr.dealpid);
        params.add(param);

        // Same one-map-per-entry scheme as postThread, so repeated aids[] and upfiles[] parts
        // survive.
        for(int i=0;i<pr.aids.size();i++) {
            Map map = new HashMap();
            map.put("aids[]",pr.aids.get(i));
            params.add(map);
        }
        List upFiles = new ArrayList();
        for(int i=0;i<pr.upFiles.size();i++) {
            Map map = new HashMap();
            map.put("upfiles[]",pr.upFiles.get(i));
            upFiles.add(map);
        }

        JSONObject obj = this.post(this.myApp, this.apiUrl + "/postReply", params, upFiles);
        // Logs the whole response under a fixed tag; a failed request prints "null".
        Log.d("....",String.valueOf(obj));
        return obj;

    }

    public JSONObject postThreadAuction(PostThreadAuction pa) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("fid",pa.fid);
        param.put("typeid",pa.typeid);
        param.put("title",pa.title);
        param.put("content",pa.content);
        param.put("price_start",pa.priceStart);
        param.put("price_step",pa.priceStep);
        param.put("price_reserve",pa.priceReserve);
        param.put("price_buyout",pa.priceBuyout);
        param.put("post_fee",pa.postFee);
        param.put("time_limited",pa.timeLimited);
        param.put("mypassword",pa.mypassword);
        params.add(param);

        // One map per id and per image, for the same duplicate-key reason as in postThread.
        for(int i=0;i<pa.aids.size();i++) {
            Map map = new HashMap();
            map.put("aids[]",pa.aids.get(i));
            params.add(map);
        }
        List upFiles = new ArrayList();
        for(int i=0;i<pa.upFiles.size();i++) {
            Map map = new HashMap();
            map.put("upfiles[]",pa.upFiles.get(i));
            upFiles.add(map);
        }

        JSONObject obj = this.post(this.myApp, this.apiUrl + "/postAuction", params, upFiles);
        return obj;
    }

    public JSONObject postThreadInfo(PostThreadInfo pi) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("fid",pi.fid);
        param.put("typeid",pi.typeid);
        param.put("title",pi.title);
        param.put("content",pi.content);
        param.put("price",pi.price);
        param.put("post_fee",pi.postFee);
        param.put("mypassword",pi.mypassword);
        params.add(param);

        // One map per id and per image keeps the repeated aids[] and upfiles[] names as separate
        // parts.
        for(int i=0;i<pi.aids.size();i++) {
            Map map = new HashMap();
            map.put("aids[]",pi.aids.get(i));
            params.add(map);
        }
        List upFiles = new ArrayList();
        for(int i=0;i<pi.upFiles.size();i++) {
            Map map = new HashMap();
            map.put("upfiles[]",pi.upFiles.get(i));
            upFiles.add(map);
        }

        JSONObject obj = this.post(this.myApp, this.apiUrl + "/postInfo", params, upFiles);
        return obj;
    }

    public JSONObject getSpecialList() {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/specialList");
        return obj;
    }

    public JSONObject getSpecialShow(int spid,int typeid, int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/specialShow/" + spid+"?typeid="+typeid+"&page="+page);
        return obj;
    }

    public JSONObject initAuctionCreate() {
        JSONObject obj = this.get(this.myApp, this.apiUrl+"/auctionCreate");
        return obj;
    }

    public JSONObject auctionCreate(PostAuction pa) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("cateid",pa.cateid);
        param.put("title",pa.title);
        param.put("content",pa.content);
        param.put("price_start",pa.priceStart);
        param.put("price_step",pa.priceStep);
        param.put("price_reserve",pa.priceReserve);
        param.put("price_buyout",pa.priceBuyout);
        param.put("post_fee",pa.postFee);
        param.put("time_limited",pa.timeLimited);
        param.put("mypassword",pa.mypassword);
        params.add(param);

        // Same repeated-name packing as postThreadAuction, but the form is keyed by cateid instead
        // of fid and typeid.
        for(int i=0;i<pa.aids.size();i++) {
            Map map = new HashMap();
            map.put("aids[]",pa.aids.get(i));
            params.add(map);
        }
        List upFiles = new ArrayList();
        for(int i=0;i<pa.upFiles.size();i++) {
            Map map = new HashMap();
            map.put("upfiles[]",pa.upFiles.get(i));
            upFiles.add(map);
        }

        JSONObject obj = this.post(this.myApp, this.apiUrl + "/auctionCreate", params, upFiles);
        return obj;
    }

    public JSONObject login(String username, String password) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("username", username);
        param.put("password", password);
        params.add(param);
        // Credentials go as multipart text fields; the returned JSON is not stored here, so any
        // cookie it carries must be saved by the caller.
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/login", params, null);
        return obj;
    }

    /**
     * type becomes a raw path segment, fid is the only text field, and upFiles passes through
     * unchanged, so each map must pair a part name with a byte[].
     */
    public JSONObject upload(String type, List<Map<String, Object>> upFiles,int fid) {
        List params = new ArrayList();
        Map map = new HashMap();
        map.put("fid",fid);
        params.add(map);
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/upload/" + type, params, upFiles);
        return obj;
    }

    public JSONObject searchThreadList(String kw, int page) {
        // Uri.encode percent-escapes the keyword, so "red car" becomes red%20car and cannot break
        // the query string.
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/search/thread?kw=" + Uri.encode(kw) + "&page=" + page);
        return obj;
    }

    public JSONObject searchPaiList(String kw, int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/search/pai?kw=" + Uri.encode(kw) + "&page=" + page);
        return obj;
    }

    public JSONObject getOrderList(String type, int status, int page) {
        JSONObject obj = null;
        // type must not be null, since equals is called outside any try and the exception reaches
        // the caller; any value other than "orderBuy", including a misspelling, selects the sell
        // list.
        if (type.equals("orderBuy")) {
            obj = this.get(this.myApp, this.apiUrl + "/orderBuy?status=" + status + "&page=" + page);
        }
        else {
            obj = this.get(this.myApp, this.apiUrl + "/orderSell?status=" + status + "&page=" + page);
        }
        return obj;
    }

    public JSONObject getMcList(int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/msgList?page=" + page);
        return obj;
    }

    public JSONObject getMsgShow(int mcid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/msgShow?mcid=" + mcid);
        return obj;
    }

    public JSONObject initMsgSend() {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/msgSend");
        return obj;
    }

    public JSONObject msgSend(PostMsg pm) {
        List params = new ArrayList();
        Map param = new HashMap();
        // usernames is sent as one text field produced by String.valueOf, so its format is
        // whatever the PostMsg field holds.
        param.put("usernames", pm.usernames);
        param.put("content", pm.content);
        params.add(param);
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/msgSend", params, null);
        return obj;
    }

    public JSONObject msgReply(PostMsg pm) {
        List params = new ArrayList();
        Map param = new HashMap();
        param.put("mcid", pm.mcid);
        param.put("content", pm.content);
        params.add(param);
        JSONObject obj = this.post(this.myApp, this.apiUrl + "/msgReply", params, null);
        return obj;
    }

    public JSONObject getMsgSysList(int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/msgSysList?page=" + page);
        return obj;
    }

    public JSONObject getMsgSysShow(int id) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/msgSysShow?id=" + id);
        return obj;
    }

    public JSONObject getUserHome(int uid) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/userHome/" + uid);
        return obj;
    }

    public JSONObject getMyThreads(int uid, int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl + "/myThreads/" + uid + "?page=" + page);
        return obj;
    }

    public JSONObject getMyPosts(int uid,int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl+"/myPosts/"+uid+"?page="+page);
        return obj;
    }

    public JSONObject getMyFavs(int uid,int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl+"/myFavs/"+uid+"?page="+page);
        return obj;
    }

    public JSONObject getMyFollows(int uid,int page) {
        JSONObject obj = this.get(this.myApp, this.apiUrl+"/myFollows/"+uid+"?page="+page);
        return obj;
    }

    /**
     * Performs one blocking GET with the stored auth cookie and returns the parsed body, or null
     * on any failure.
     */
    public JSONObject get(MyApp app,String url) {
        String content = "";
        // A new client per call means no connection is reused, and the finally block closes it
        // whichever path is taken.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android HttpClient");;

        // Allows 3000 ms to connect and 30000 ms of socket silence before the request fails and
        // the catch leaves the result empty.
        httpClient.getParams().setParameter("http.connection.timeout", new Integer(3000));
        httpClient.getParams().setParameter("http.socket.timeout", new Integer(30000));
        // A fresh cookie store per call means cookies the server sets are dropped afterwards; the
        // session travels only through the cookie header built below.
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.cookie-store", cookieStore);

        try {
            HttpGet httpGet = new HttpGet(url);
            // If getCookie returned null, isEmpty would throw inside this try; the catch would
            // swallow it and the method would return null.
            String fentanixAuth = app.getUserInfo().getCookie();
            // Escapes '+' so the server does not decode it as a space. For example, a stored cookie
            // a+b becomes fentanix_auth=a%2Bb. An empty stored cookie gives an empty header value
            // instead of a bare fentanix_auth=.
            fentanixAuth = fentanixAuth.isEmpty() ? "" : "fentanix_auth=" + fentanixAuth.replace("+", "%2B");

            // With no stored cookie the header is sent with an empty value rather than omitted.
            httpGet.setHeader("cookie", fentanixAuth);
            HttpResponse httpResponse = httpClient.execute(httpGet,httpContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only status 200 fills content; redirects and errors leave it as the empty string.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                content = EntityUtils.toString(entity);
                Util.log(content);
            } else {
                // the error body is only logged, the result stays empty
                Util.log("Status Code: " + statusCode);
                HttpEntity entity = httpResponse.getEntity();
                Util.log(EntityUtils.toString(entity));
            }
        } catch (Exception e) {
            // Network and parse-stage exceptions are only printed; content stays empty, which
            // turns into a null result below.
            e.printStackTrace();
        } finally {
            if (null != httpClient) {
                httpClient.close();
            }
        }
        JSONObject obj = null;
        try {
            // An empty or non-JSON body makes the constructor throw JSONException, so obj stays
            // null; this is how every failure reaches the caller.
            obj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Sends a multipart POST whose text parts come from params and whose JPEG file parts come from
     * upFiles; either list may be null and is then skipped.
     */
    public JSONObject post(MyApp app,String url, List<Map<String, Object>> params,List<Map<String,Object>> upFiles) {
        String content = "";
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android HttpClient");;

        httpClient.getParams().setParameter(
                "http.connection.timeout", new Integer(3000));
        httpClient.getParams().setParameter(
                "http.socket.timeout", new Integer(30000));
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.cookie-store", cookieStore);

        try {
            HttpPost httpPost = new HttpPost(url);
            String fentanixAuth = app.getUserInfo().getCookie();
            fentanixAuth = fentanixAuth.isEmpty() ? "" : "fentanix_auth=" + fentanixAuth.replace("+", "%2B");
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            // Browser-compatible mode with UTF-8 lets non-ASCII titles and content reach the
            // server intact.
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entityBuilder.setCharset(Charset.forName("UTF-8"));
            //设置文本参数，（编码格式，参数值）
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    for (String name : params.get(i).keySet()) {
                        // Every value becomes text via String.valueOf, so an int 3 is sent as "3"
                        // and a null field as the literal text "null".
                        entityBuilder.addTextBody(name, String.valueOf(params.get(i).get(name)), ContentType.create("text/plain", Charset.forName("UTF-8")));
                    }
                }
            }
            if (upFiles != null) {
                for (int i = 0; i < upFiles.size(); i++) {
                    for (String name : upFiles.get(i).keySet()) {
                        // A value that is not a byte[] throws ClassCastException, which the catch
                        // below turns into a null result; every file is labelled image/jpeg with
                        // the same filename whatever its bytes are.
                        entityBuilder.addBinaryBody(name, (byte[])upFiles.get(i).get(name), ContentType.create("image/jpeg"), "image-android.jpg");
                    }
                }
            }

            HttpEntity httpEntity = entityBuilder.build();
            httpPost.setEntity(httpEntity);
            httpPost.setHeader("cookie", fentanixAuth);
            // Shares the get path's rules: fresh cookie store, 3000 ms connect and 30000 ms socket
            // timeouts, and the stored cookie sent only through the header.
            HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only a 200 response sets content; any other status leaves it empty, so the parse
            // below yields null.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                content = EntityUtils.toString(entity);
                Util.log(content);
            } else {
                // the error body is only logged, the result stays empty
                HttpEntity entity =httpResponse.getEntity();
                Util.log(EntityUtils.toString(entity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != httpClient) {
                httpClient.close();
            }
        }
        JSONObject obj = null;
        try {
            // An empty body throws JSONException here, leaving obj null, exactly as in get.
            obj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns 0 when obj is null or has no usable retcode, because any exception is caught; such
     * responses therefore look the same as success.
     */
    public int getRetcode(JSONObject obj) {
        int retcode = 0;
        try {
            retcode = obj.getInt("retcode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retcode;
    }

    /**
     * Returns the empty string when obj is null or lacks an error key.
     */
    public String getError(JSONObject obj) {
        String error = "";
        try {
            error = obj.getString("error");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }

    /**
     * Returns null for success and otherwise the server's message: {"retcode":1,"error":"x"} gives
     * "x", {"retcode":1} gives "", and a null obj gives null because its retcode reads as 0.
     */
    public String check(JSONObject obj) {
        int retcode = this.getRetcode(obj);
        if (retcode == 0) {
            return null;
        }
        else {
            return this.getError(obj);
        }
    }
}
