/*
 * Carries the app key, device token, unique id and package name passed with register and
 * unregister; all are set in the constructor and only uniqueId can change afterwards.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

/**
 * What a device registers with at the push console.
 */
public class RegInfo
{
    private final String appKey;
    private final String deviceToken;
    /**
     * The one mutable field: setUniqueId replaces it on an existing instance.
     */
    private String uniqueId;
    private final String packageName;

    public RegInfo(String appKey, String deviceToken, String uniqueId, String packageName)
    {
        this.appKey = appKey;
        this.deviceToken = deviceToken;
        this.uniqueId = uniqueId;
        this.packageName = packageName;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getPackageName()
    {
        return packageName;
    }
}
