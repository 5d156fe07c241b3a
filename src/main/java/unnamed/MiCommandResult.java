package unnamed;

import java.util.List;

/**
 * The result of a Xiaomi push command (register, set-alias, subscribe-topic, ...): the command,
 * its arguments (for register, the reg id) and the result code (0 = success).
 */
public class MiCommandResult
{
    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;

    public MiCommandResult(String command, List<String> commandArguments, long resultCode)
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
