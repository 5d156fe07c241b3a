/*
 * Application subclass that sets up shared services when the process starts. It records itself as
 * the static instance, creates the lock-pattern helper and starts the cloud push SDK. It then
 * builds one Volley request queue and passes it to the image cache manager, set for a 10 MB PNG
 * disk cache. It also holds session values: the user token per instance, plus the cached app JSON
 * and refresh token in static fields; all are null until set.
 */
package com.neusoft.hcm;

import android.app.Application;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.neusoft.hcm.net.ImageCacheManager;
import com.neusoft.hcm.wav.view.LockPatternUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;

public class HCMMainApplication extends Application {

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, i.e. 10 MB of disk cache.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;

    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    /**
     * PNG is lossless, so Android ignores this quality value when compressing.
     */
    private static int DISK_IMAGECACHE_QUALITY = 100;

    private static HCMMainApplication mInstance = null;
    
    /**
     * Static, so it is shared by all callers in the process without needing the instance.
     */
    private static String mCachedAppJson = null;
    
    private static String refreshToken = null;
    
    private LockPatternUtils mLockPatternUtils;

    private RequestQueue requestQueue;

    private String userToken;

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String access_value) {
        userToken = access_value;
    }

    /**
     * 单例模式实例化本对象，并使用该实例提供公共方法
     * 
     * @return
     */
    public static HCMMainApplication getInstance() {
        // Returns null until onCreate has run and assigned mInstance.
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mLockPatternUtils = new LockPatternUtils(this);
        SacaCloudPush.init(getApplicationContext());
        System.out.println("hcm application");
        init();
    }

    public LockPatternUtils getLockPatternUtils() {
        return mLockPatternUtils;
    }

    private void init() {
        // The queue must exist before createImageCache runs, because that call passes requestQueue
        // to the cache manager; swapping the two calls would pass null.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        createImageCache();
    }

    private void createImageCache() {
        ImageCacheManager.getInstance().init(
                this,
                this.getPackageCodePath(),
                DISK_IMAGECACHE_SIZE,
                DISK_IMAGECACHE_COMPRESS_FORMAT,
                DISK_IMAGECACHE_QUALITY,
                ImageCacheManager.CacheType.DISK,requestQueue);
    }


    public static String getCachedAppJson() {
        return mCachedAppJson;
    }

    public static void setCachedAppJson(String cachedAppJson) {
        HCMMainApplication.mCachedAppJson = cachedAppJson;
    }

	public static String getRefreshToken() {
		return refreshToken;
	}

	public static void setRefreshToken(String refreshToken) {
		HCMMainApplication.refreshToken = refreshToken;
	}

}
