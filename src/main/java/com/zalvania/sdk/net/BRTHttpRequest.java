/*
 * Wraps blocking HTTP GET and POST calls made with Apache HttpClient. Each request first checks
 * connectivity through UtilNet and builds a new client with 15-second connect and read timeouts.
 * The request runs on the calling thread, and the client's connection manager is shut down in a
 * finally block so no connection outlives the call. Only an HTTP 200 response yields a body,
 * decoded as UTF-8. GET returns null on every other outcome, while POST can also return an
 * exception message. POST sends its parameters as one JSON object instead of a form body.
 */
package com.zalvania.sdk.net;

import android.content.Context;

import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.UtilNet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  HTTP请求实用程序类。
 */
public class BRTHttpRequest {
    /**
     * Used only for the connectivity check before each request.
     */
    public Context context;

    public BRTHttpRequest(Context context) {
        this.context = context;
    }

    /**
     * 获取HTTP客户端。
     */
    private HttpClient getHttpClient() {
        // A new client is built for every request, so nothing is pooled between calls; 15000 ms
        // applies both to connecting and to waiting for data.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);//连接超时
        HttpConnectionParams.setSoTimeout(httpParams, 15000);//请求超时
        return new DefaultHttpClient(httpParams);
    }

    /**
     * 发送HTTP GET请求，参数拼接在URL后面。
     */
    public String requestGet(String url, List<NameValuePair> params) {
        //判断网络
        if (!UtilNet.isNetworkConnected(context)) {
            // Returns null without attempting the request, the same value callers get for a
            // non-200 response.
            L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
            return null;
        }
        //如果有参数，拼接到url后面
        String strtParams;
        if (params != null) {
            // URLEncodedUtils.format joins pairs as name=value with & and form-encodes them, e.g.
            // [a=1, b=x y] gives a=1&b=x+y; this is appended to url as given, so url must already
            // end with the separator it needs.
            strtParams = URLEncodedUtils.format(params, "UTF-8");
            url += strtParams;
        }

        HttpClient httpClient = getHttpClient();
        HttpGet httpGet = new HttpGet(url);

        // 请求数据
        try {
            // execute blocks until the response arrives or a timeout fires, so this must not be
            // called on the Android main thread.
            HttpResponse response = httpClient.execute(httpGet);
            if (response != null) {
                // Any status other than 200 falls through to the final return null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    byte[] jsonByte = null;
                    try {
                        jsonByte = EntityUtils.toByteArray(response.getEntity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (jsonByte == null) return null;
                    try {
                        return new String(jsonByte, "UTF-8");
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the return value has been computed and releases the sockets of this
            // per-request client.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * 发送HTTP POST请求，参数放在HTTP正文中。
     *
     * @param url    URL地址
     * @param params 请求参数
     * @return 请求结果
     */
    @SuppressWarnings("SpellCheckingInspection")
    public String requestHttpPost(String url, List<NameValuePair> params) {
        //判断网络
        if (!UtilNet.isNetworkConnected(context)) {
            L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
            return null;
        }

        // 提交整个JSON类型的字符串
        StringEntity stringEntity = null;
        if (params != null) {
            try {
                // Parameters become one JSON object keyed by pair name; JSONObject.put replaces,
                // so a later pair with the same name overwrites an earlier one.
                JSONObject jsonObject = new JSONObject();
                for (NameValuePair nameValuePair : params) {
                    String name = nameValuePair.getName();
                    String value = nameValuePair.getValue();
                    // The value under "list" is parsed so it is nested as an array, e.g.
                    // list=[{"a":1}] is sent as {"list":[{"a":1}]}; a malformed value throws
                    // JSONException, leaving stringEntity null and the POST without a body.
                    if ("list".equals(name)) {
                        jsonObject.put(name, new JSONArray(value));
                    } else {
                        jsonObject.put(name, value);
                    }
                }
                String postBody = jsonObject.toString();
                stringEntity = new StringEntity(postBody, "utf-8");
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        HttpClient httpClient = getHttpClient();
        if (httpClient == null) {
            return null;
        }

        HttpPost httpPost = new HttpPost(url);
        // Declares the body as JSON to match the object built above.
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(stringEntity);

        // 请求数据
        try {
            HttpResponse response = httpClient.execute(httpPost);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    byte[] jsonByte = null;
                    try {
                        jsonByte = EntityUtils.toByteArray(response.getEntity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        String result = new String(jsonByte, "UTF-8");
                        L.d(result);
                        return result;
                    } catch (Exception e) {
                        return e.getMessage();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike requestGet, a failed execute returns the exception's message;
            // UploadBeacon.submit then fails to parse it as JSON and records a failed submit.
            return e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

}
