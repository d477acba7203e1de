/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android runtime that Robolectric
 * provides no longer holds. Only the members AppApi and ImgLoader call; each hands on to
 * Apache httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient httpClient = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
        return httpClient;
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
