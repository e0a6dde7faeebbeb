/*
 * A single static slot holding a BroadcastReceiver, so the code that registers it and the code
 * that unregisters it share one reference.
 */
package com.torlazo.hpe.util;

import android.content.BroadcastReceiver;

/**
 * The receiver the service registered for the current request, unregistered on destroy.
 */
public final class ReceiverRegistry {
    public static BroadcastReceiver current;

    private ReceiverRegistry() {
    }
}
