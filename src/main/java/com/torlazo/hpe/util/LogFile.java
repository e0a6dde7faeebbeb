/*
 * rotate creates a fresh, empty file under files/hpns and publishes it in the static file field.
 * If creation fails, the exception is logged and file keeps pointing at the previous file.
 * Service.appContext must be set first.
 */
package com.torlazo.hpe.util;

import com.torlazo.hpe.Service;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The file that registration results are appended to, in the app's files dir.
 */
public final class LogFile {
    public static File file;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Added to each name so that two rotations in the same millisecond still differ, for example
     * regid_1000_1.log and then regid_1000_2.log.
     */
    private static int count;

    private LogFile() {
    }

    /** Starts a new, empty regId log file. */
    public static synchronized void rotate() {
        File dir = new File(Service.appContext.getFilesDir(), "hpns");
        dir.mkdirs();
        File next = new File(dir, "regid_" + System.currentTimeMillis() + "_" + (++count) + ".log");
        try {
            next.createNewFile();
            file = next;
        } catch (IOException e) {
            HpnsLogger.logException(e);
        }
    }
}
