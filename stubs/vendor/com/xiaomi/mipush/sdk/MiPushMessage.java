package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (the SDK is not served
 * by Maven Central): a push message as the app's MiPushMessageReceiver reads it, the content and
 * the topic, alias or user account that it was sent to.
 */
public class MiPushMessage
{
    private final String content;
    private final String topic;
    private final String alias;
    /**
     * The SDK's class also carries a message id, title, description and extras; this stub holds
     * only these four.
     */
    private final String userAccount;

    public MiPushMessage(String content, String topic, String alias, String userAccount)
    {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.userAccount = userAccount;
    }

    public String getContent()
    {
        return content;
    }

    public String getTopic()
    {
        return topic;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getUserAccount()
    {
        return userAccount;
    }
}
