/*
 * Receiver that only writes each connectivity broadcast's action to the debug log under its own
 * tag. It keeps no state of its own.
 */
package com.torlazo.hpe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.util.HpnsLogger;

/**
 * Registered by the push service for connectivity broadcasts; logs what it hears.
 */
public class HpnsNetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HpnsLogger.debug("HpnsNetworkStateReceiver", context, "onReceive | action=" + intent.getAction());
    }
}
