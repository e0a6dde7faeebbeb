/*
 * Runnable that starts the push engine again through the service's shared engineAdapter. It does
 * so only while the service isn't destroyed and the adapter exists; otherwise it just logs a
 * warning.
 */
package com.torlazo.hpe;

import com.torlazo.hpe.util.HpnsLogger;

/**
 * Connects the push engine again, unless the service is gone.
 */
public class ReconnectTask implements Runnable {
    private final Service service;

    public ReconnectTask(Service service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.isDestroyed || Service.engineAdapter == null) {
            HpnsLogger.warn("HpnsService", "ReconnectTask | service is destroyed, ignore");
            return;
        }
        Service.engineAdapter.nmSystemInit();
    }
}
