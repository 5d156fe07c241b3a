/*
 * Carries out the push console requests behind the ICloudPushService binder. Each binder method
 * records what it needs and queues the HTTP work on mWorker; results come back through mHandler
 * and leave as broadcasts built by broadcast. A successful register hands the device token to
 * TokenHelper and arms mHeartbeatTimer, which starts CloudPushManager with a heartbeat extra every
 * 60 seconds. heartbeat posts the token read from TokenHelper and rebroadcasts each message the
 * console returns. unregister and disconnect stop the timer.
 */
package com.neusoft.saca.cloudpush.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.neusoft.saca.cloudpush.sdk.CloudPushManager;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.TokenHelper;

/**
 * The bound service that talks to the push console for CloudPushManager.
 */
public class CloudPushService extends Service
{
    private static final String TAG = "CloudPushService";

    /**
     * Every broadcast action and the heartbeat extra begin with this prefix; MESSAGE_RECEIVED, for
     * example, goes out as com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED.
     */
    private static final String ACTION_PREFIX = "com.neusoft.saca.cloudpush.sdk.";

    /** 心跳间隔 */
    private static final long HEARTBEAT_INTERVAL = 60 * 1000;

    /** Console calls run here, one after another, off the main thread. */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    /** Broadcasts and the heartbeat timer run on the main looper. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The URL and key are set by register and read by heartbeat; both are null until register has
     * been called.
     */
    private String mUrl;

    private String mAppKey;

    /**
     * This flag only turns on logging of each request form and reply in post.
     */
    private boolean mDebug = false;

    /** Starts CloudPushManager's heartbeat command, then comes round again. */
    private final Runnable mHeartbeatTimer = new Runnable()
    {
        @Override
        public void run()
        {
            Intent intent = new Intent(CloudPushService.this, CloudPushManager.class);
            intent.putExtra("EXTRA_HEART_BEAT", ACTION_PREFIX + "ACTION_HEARTBEAT");
            startService(intent);
            // Reposting itself keeps the timer firing every HEARTBEAT_INTERVAL until a
            // removeCallbacks stops it.
            mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    private final ICloudPushService.Stub mBinder = new ICloudPushService.Stub()
    {
        @Override
        public void register(final String url, final RegInfo regInfo)
        {
            // These are stored at once, before the request runs, so a later heartbeat uses this
            // URL and key even if this registration fails.
            mUrl = url;
            mAppKey = regInfo.getAppKey();
            mWorker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final String reply = post(url + "/register",
                                "appKey", regInfo.getAppKey(),
                                "deviceToken", regInfo.getDeviceToken(),
                                "uniqueId", regInfo.getUniqueId(),
                                "packageName", regInfo.getPackageName());
                        // A reply without deviceToken throws JSONException, which is only logged:
                        // no token is saved, nothing is broadcast and the timer is not started.
                        final String token = new JSONObject(reply).getString("deviceToken");
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TokenHelper.saveToken(getApplicationContext(), token);
                                Intent intent = broadcast("REGISTRATION", regInfo.getAppKey(), reply);
                                intent.putExtra("DEVICE_TOKEN", token);
                                sendBroadcast(intent);
                                // Removing before posting keeps repeated registrations from
                                // running two timers. The first beat comes one interval after
                                // registering.
                                mHandler.removeCallbacks(mHeartbeatTimer);
                                mHandler.postDelayed(mHeartbeatTimer, HEARTBEAT_INTERVAL);
                            }
                        });
                    }
                    catch (IOException | JSONException e)
                    {
                        CPLog.e(TAG, "register", e);
                    }
                }
            });
        }

        @Override
        public void unregister(final String url, final RegInfo regInfo)
        {
            // The timer stops at once, before the console answers, so it stays stopped even when
            // the request fails.
            mHandler.removeCallbacks(mHeartbeatTimer);
            final String token = TokenHelper.getToken(getApplicationContext());
            mWorker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final String reply = post(url + "/unregister", "deviceToken", token);
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The raw reply is broadcast without being parsed.
                                sendBroadcast(broadcast("UNREGISTRATION", regInfo.getAppKey(), reply));
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        CPLog.e(TAG, "unregister", e);
                    }
                }
            });
        }

        @Override
        public void heartbeat()
        {
            // The URL and key are copied now, so a register that runs while this beat waits in the
            // queue does not change where it goes. If register never ran, the URL begins with
            // "null", and URL rejects that with a MalformedURLException, an IOException that is
            // only logged.
            final String url = mUrl;
            final String appKey = mAppKey;
            final String token = TokenHelper.getToken(getApplicationContext());
            mWorker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final JSONArray messages = new JSONObject(post(url + "/heartbeat",
                                "deviceToken", token)).getJSONArray("messages");
                        // Each message gets its own broadcast, posted in array order, and the main
                        // looper delivers them in that order. A reply whose messages entry is
                        // missing or not an array throws before any is sent.
                        for (int i = 0; i < messages.length(); i++)
                        {
                            final String message = messages.getString(i);
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendBroadcast(broadcast("MESSAGE_RECEIVED", appKey, message));
                                }
                            });
                        }
                    }
                    catch (IOException | JSONException e)
                    {
                        CPLog.e(TAG, "heartbeat", e);
                    }
                }
            });
        }

        @Override
        public void disconnect()
        {
            // Only the timer stops; the stored URL, key and token stay in place, so a direct
            // heartbeat call still uses them.
            mHandler.removeCallbacks(mHeartbeatTimer);
        }

        @Override
        public void setDebug(boolean debug)
        {
            mDebug = debug;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every binding gets the same Stub, so all clients share its fields and the one worker
        // thread.
        return mBinder;
    }

    private Intent broadcast(String action, String appKey, String message)
    {
        Intent intent = new Intent(ACTION_PREFIX + action);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("APPKEY", appKey);
        intent.putExtra("EXTRA_MESSAGE", message);
        return intent;
    }

    /** POSTs the name/value pairs form-encoded to the console and returns its JSON answer. */
    private String post(String url, String... fields) throws IOException
    {
        StringBuilder form = new StringBuilder();
        // fields are read as name, value pairs, so ("deviceToken", "a b") becomes deviceToken=a+b;
        // an odd count would index past the end of the array. Names go in unencoded, and
        // String.valueOf sends a null value as the text null.
        for (int i = 0; i < fields.length; i += 2)
        {
            if (form.length() > 0)
            {
                form.append('&');
            }
            form.append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        if (mDebug)
        {
            CPLog.d(TAG, "POST " + url + " " + form);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws IOException for an error status such as 404, so a failed
            // request never returns a body here.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop reads until read returns -1, collecting the whole body before decoding it
            // as UTF-8, so multi-byte characters split across reads stay intact.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                body.write(buffer, 0, n);
            }
            in.close();
            String reply = body.toString("UTF-8");
            if (mDebug)
            {
                CPLog.d(TAG, "reply " + reply);
            }
            return reply;
        }
        finally
        {
            // disconnect runs on success and after any exception, releasing the connection.
            conn.disconnect();
        }
    }
}
