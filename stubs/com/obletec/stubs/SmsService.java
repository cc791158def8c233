package com.obletec.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's SMS service ("isms"), which Robolectric lacks and SmsManager asks for
 * the subscription before it divides a message: it answers the default and hands out its binder.
 * Robolectric's SmsManager records what is sent. register() puts it in place for the running test.
 */
public class SmsService {
    public static void register() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
    }
}
