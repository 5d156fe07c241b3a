/*
 * Sends form-encoded string requests through a single Volley RequestQueue taken from the
 * application object. getInstance must first be called with an Activity context, because the
 * private constructor is what fills the static queue; later calls return that first instance and
 * ignore their context. postListJsonRequestMessage only appends paging parameters and hands off to
 * postJsonRequestMessage, which builds the request, optionally clears the queue cache, enqueues
 * the request and starts the queue. The access token and user name sit in static fields shared
 * across the whole process.
 */
package com.neusoft.hcm.net;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.neusoft.hcm.HCMMainApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class NeuStringPostRequest
{
    /**
     * Static blocks and field initializers run in textual order, so these two public fields are
     * assigned when the class loads, before any other code can read them.
     */
    static
    {
        HTTPUTL = "";
        PORT = "";
    }

    private static NeuStringPostRequest huibaoPostRequest;
    private static RequestQueue requestQueue = null;
    private static String accessToken;
    public static final String APPS = "/mobile/apps.json";
    public static final String LOGIN = "/mobile.do";
    public static String HTTPUTL;
    public static String PORT;
    public static String DXN;
    public static String UGF;
    private static String userName;

    static
    {
        huibaoPostRequest = null;
        DXN = "dXNlck5hbWU=";
        UGF = "UGFzc3dvcmQ=";
    }

    public static void setAccessToken(String strAccessToken)
    {
        accessToken = strAccessToken;
    }

    public static String getAccessToken()
    {
        return accessToken;
    }

    public static void setUserName(String name)
    {
        userName = name;
    }

    public static String getUserName()
    {
        return userName;
    }

    public static NeuStringPostRequest getInstance(Context context)
    {
        if (huibaoPostRequest == null)
        {
            huibaoPostRequest = new NeuStringPostRequest(context);
        }

        return huibaoPostRequest;
    }

    /**
     * The context must be an Activity whose application is HCMMainApplication; any other context
     * fails the cast with ClassCastException.
     */
    private NeuStringPostRequest(Context context)
    {
        HCMMainApplication mainAp = (HCMMainApplication) ((Activity) context).getApplication();

        requestQueue = mainAp.getRequestQueue();
    }

    public void postJsonRequestMessage(int method, String url,
            final Map<String, String> reqParams, Response.Listener<String> listener,
            Response.ErrorListener errorListener, boolean isLogin, boolean isClearCache)
    {
        StringRequest objectRequest = new StringRequest(method, url, listener, errorListener)
        {

            // Volley sends this map as the form-encoded body for POST and PUT; the caller's map is
            // returned as is, not copied.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                return reqParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> reqHeader = new HashMap<String, String>();
                reqHeader.put("Accept", "application/json");
                reqHeader.put("Content-Type", "application/x-www-form-urlencoded");

                return reqHeader;
            }

            @Override
            public RetryPolicy getRetryPolicy()
            {
                // 20 s timeout, no retries
                return new DefaultRetryPolicy(20000, 0, 0.0F);
            }
        };

        if (isClearCache)
        {
            requestQueue.getCache().clear();
            objectRequest.setShouldCache(true);
        }

        requestQueue.add(objectRequest);
        requestQueue.start();
    }

    public void postListJsonRequestMessage(int method, String url,
            final Map<String, String> reqBody, Response.Listener<String> listener,
            Response.ErrorListener errorListener, int size, int page) throws JSONException
    {
        // The URL is joined without a separator, so it must already end in '?' or '&': url
        // "/list?", size 20 and page 3 give "/list?pageSize=20&pageNumber=3".
        postJsonRequestMessage(method, url + "pageSize=" + size + "&pageNumber="
                + page, reqBody, listener, errorListener, false, false);
    }
}
