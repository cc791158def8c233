package com.obletec.stubs;

import android.content.Context;
import android.os.Binder;
import android.telephony.emergency.EmergencyNumber;

import com.android.internal.telephony.ITelephony;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Android's telephony service ("phone"), which Robolectric lacks and
 * TelephonyManager.getEmergencyNumberList(int) asks: it answers with the one emergency number
 * that the network gives, for every service category, on subscription 1. Every other call
 * answers nothing. register() puts it in place for the running test; register(null) answers no
 * emergency number at all, as a device without a SIM does.
 */
public class TelephonyService {
    /** Read at each call, as TelephonyManager keeps the first service that it is handed. */
    private static Map<Integer, List<EmergencyNumber>> numbers;

    public static void register(String number) {
        final EmergencyNumber emergencyNumber = new EmergencyNumber(number, "", "", 0x7f, Collections.<String>emptyList(),
                EmergencyNumber.EMERGENCY_NUMBER_SOURCE_NETWORK_SIGNALING, EmergencyNumber.EMERGENCY_CALL_ROUTING_EMERGENCY);
        numbers = number == null ? Collections.<Integer, List<EmergencyNumber>>emptyMap()
                : Collections.singletonMap(1, Collections.singletonList(emergencyNumber));
        final Binder binder = new Binder();
        ITelephony telephony = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(), new Class<?>[]{ITelephony.class},
                (proxy, method, args) -> method.getName().equals("getEmergencyNumberList") ? numbers : method.getName().equals("asBinder") ? binder : null);
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, telephony);
        ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, true);
    }
}
