/*
 * Maps the numeric message type codes 1 to 5 to named kinds.
 */
package unnamed;

/**
 * The kind of a pushed message, as its "messagetype" code tells it.
 */
public enum MessageType
{
    NOTIFICATION(1), FILE(2), IMAGE(3), WEBLINK(4), VIDEO(5);

    public final int code;

    MessageType(int code)
    {
        this.code = code;
    }

    /** The type of this code; an unknown code is a plain notification. */
    public static MessageType fromCode(int code)
    {
        for (MessageType type : values())
        {
            if (type.code == code)
            {
                return type;
            }
        }
        // Any code outside 1 to 5, e.g. 0 or 9, yields NOTIFICATION, the same as code 1.
        return NOTIFICATION;
    }
}
