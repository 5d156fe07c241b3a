/*
 * Holds the ancUrl field and exposes it read-only.
 */
package unnamed;

/**
 * The push console's answer to a registration, as the REGISTRATION broadcast carries it.
 */
public class RegisterMessage
{
    private String ancUrl;

    public String getAncUrl()
    {
        return ancUrl;
    }
}
