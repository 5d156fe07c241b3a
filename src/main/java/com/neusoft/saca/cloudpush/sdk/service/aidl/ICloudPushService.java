/*
 * Declares the five calls a client makes on the push service, plus a Stub that the service's
 * binder extends. Stub attaches itself under its interface's class name, so asInterface on a
 * binder from the same process hands back that very object and each call is a direct Java call.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What CloudPushManager asks of the bound CloudPushService.
 */
public interface ICloudPushService extends IInterface
{
    void register(String url, RegInfo regInfo) throws RemoteException;

    void unregister(String url, RegInfo regInfo) throws RemoteException;

    void heartbeat() throws RemoteException;

    void disconnect() throws RemoteException;

    void setDebug(boolean debug) throws RemoteException;

    /** The binder that CloudPushService returns; the service runs in the app's own process. */
    abstract class Stub extends Binder implements ICloudPushService
    {
        private static final String DESCRIPTOR = ICloudPushService.class.getName();

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICloudPushService asInterface(IBinder binder)
        {
            // Stub overrides no transaction handling, so this returns null for a null binder and
            // also for a binder from another process, whose queryLocalInterface gives null.
            return binder == null ? null : (ICloudPushService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
