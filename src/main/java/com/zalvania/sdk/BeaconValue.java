/*
 * Serializable holder of a uuid, a byte array value and a version, whose identity for equals and
 * hashCode rests on uuid alone.
 */
package com.zalvania.sdk;

import java.io.Serializable;

public class BeaconValue implements Serializable
{

    public String uuid;

    public byte[] value;

    public int version;

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getUuid()
    {
        return this.uuid;
    }

    public byte[] getValue()
    {
        return this.value;
    }

    public int getVersion()
    {
        return this.version;
    }

    @Override
    public int hashCode()
    {
        // The hash matches equals: a null uuid hashes to 1 and any other uuid to its own hash, so
        // value and version never affect it.
        return (this.uuid == null) ? 1 : this.uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because the exact class is compared, a subclass instance is never equal to a
        // BeaconValue, even when the uuid is the same.
        if (BeaconValue.class != obj.getClass())
            return false;

        BeaconValue other = (BeaconValue) obj;
        if (this.uuid == null)
        {
            if (other.uuid != null)
                return false;
        } else if (!this.uuid.equals(other.uuid))
            return false;

        return true;
    }
}
