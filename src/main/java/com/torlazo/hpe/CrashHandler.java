/*
 * Installed as an uncaught exception handler, it logs the thread name and the throwable, then
 * passes the same call on to the handler found when it was built.
 */
package com.torlazo.hpe;

import com.torlazo.hpe.util.HpnsLogger;

/**
 * Logs an uncaught exception, then hands it on to the handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read once, when the object is constructed. If it is null, the exception is only logged.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        HpnsLogger.warn("HpnsCrash", "uncaught exception in " + thread.getName() + ": " + throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
