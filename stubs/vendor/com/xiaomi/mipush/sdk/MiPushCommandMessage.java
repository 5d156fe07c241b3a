package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushCommandMessage (the SDK is not
 * served by Maven Central): the result of a push command (register, set-alias, subscribe-topic,
 * ...), that is the command, its arguments (for register, the reg id) and the result code
 * (0 = success).
 */
public class MiPushCommandMessage
{
    private final String command;
    private final List<String> commandArguments;
    /**
     * Unlike the SDK's class, this stub keeps no failure reason, so there is no getReason.
     */
    private final long resultCode;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode)
    {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

    public String getCommand()
    {
        return command;
    }

    public List<String> getCommandArguments()
    {
        return commandArguments;
    }

    public long getResultCode()
    {
        return resultCode;
    }
}
