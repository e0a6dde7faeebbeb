/*
 * Runs a background push-messaging service for this app. It funnels every start intent and every
 * internal engine message onto one HandlerThread, so all work runs in order on that thread. Client
 * apps send CHECK, REGISTER, UNREGISTER and RECONNECT intents, which are validated and passed to
 * the static HpnsEngineAdapter. Engine replies arrive as Messages carrying a RegistrationMessage
 * and are rebroadcast to the package stored for that appId, guarded by a per-package permission. A
 * CHECK from another package that reports a version above 10 makes this copy disable its own
 * service component, record the other package as master and stop.
 */
package com.torlazo.hpe;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torlazo.hpe.jni.HpnsEngineAdapter;
import com.torlazo.hpe.receiver.HpnsMediaStateReceiver;
import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;
import com.torlazo.hpe.receiver.HpnsPostRspReceiver;
import com.torlazo.hpe.receiver.HpnsUserPresentReceiver;
import com.torlazo.hpe.util.AppPreferences;
import com.torlazo.hpe.util.HpnsLogger;
import com.torlazo.hpe.util.LogFile;
import com.torlazo.hpe.util.ReceiverRegistry;
import com.torlazo.hpe.util.RegisterHelper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Behaves like an IntentService, but its handler thread stays alive for the service's whole life,
 * because delayed reconnect tasks are posted to the same queue.
 */
public class Service extends android.app.Service {
    /**
     * Intent actions that onHandleIntent accepts or that this service broadcasts back; any other
     * incoming action stops the service.
     */
    private static final String ACTION_CHECK = "com.nq.hpns.android.intent.CHECK";
    private static final String ACTION_MASTERCHANGED = "com.nq.hpns.android.intent.MASTERCHANGED";
    private static final String ACTION_REGISTER = "com.nq.hpns.android.intent.REGISTER";
    private static final String ACTION_REGISTER_RECEIVE = "com.nq.hpns.android.intent.RECEIVE";
    private static final String ACTION_REGISTER_REGID_CHANGED = "com.nq.hpns.android.intent.REGIDCHANGED";
    private static final String ACTION_RECONNECT = "com.nq.hpns.android.intent.RECONNECT";
    private static final String ACTION_REGISTRATION = "com.nq.hpns.android.intent.REGISTRATION";
    private static final String ACTION_UNREGISTER = "com.nq.hpns.android.intent.UNREGISTER";
    private static final String EXTRA_MASTER = "master";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_PACKAGENAME = "packageName";
    private static final String EXTRA_VERSION = "version";
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    private static final String TAG = "HpnsService";
    /**
     * Application context, assigned in onCreate; static methods and handler code read it, so it is
     * only valid once a service instance has been created.
     */
    public static Context appContext;
    /**
     * Created on the handler thread during initialization and set to null in onDestroy; every use
     * checks it for null first.
     */
    public static HpnsEngineAdapter engineAdapter = null;
    /**
     * Incremented once per constructed instance, so each instance gets a distinct thread name, for
     * example the first is "HPNService-DynamicThreadId-1".
     */
    public static int threadCounter;
    public static ServiceHandler serviceHandler;
    /**
     * When true, the handler drops every queued message; checkMasterService sets it before
     * stopSelf so pending requests are not served by a copy that has handed over.
     */
    public boolean isDestroyed;
    /**
     * Looper of the background thread; volatile because onDestroy on the main thread reads what
     * onCreate stored.
     */
    public volatile Looper mApplicationLooper;
    public HpnsNetworkStateReceiver networkStateReceiver;
    public HpnsUserPresentReceiver userPresentReceiver;
    public HpnsMediaStateReceiver mediaStateReceiver;
    public HpnsPostRspReceiver postRspReceiver;
    public String threadName;

    /**
     * Dispatches on msg.what: 1 is an engine message whose subtype is in arg1, 2 is a start intent
     * in obj. Other values are dropped.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the background thread, so the request handlers below never run at the same time
         * as one another.
         */
        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                HpnsLogger.warn(TAG, "ServiceHandler | handleMessage: msg is null!");
            } else if (Service.this.isDestroyed) {
                HpnsLogger.debug(TAG, Service.appContext, "ServiceHandler | the Service is destroyed, ignore this req(" + msg.what + ")");
            } else {
                HpnsLogger.info(TAG, "ServiceHandler | handleMessage: " + msg.what);
                switch (msg.what) {
                    case 1:
                        Service.this.onHandleInternalMsg(msg);
                        return;
                    case 2:
                        Service.this.onHandleIntent((Intent) msg.obj);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs before onCreate, so the thread name built here is ready when onCreate starts the
     * HandlerThread.
     */
    public Service() {
        threadCounter++;
        this.threadName = "HPNService-DynamicThreadId-" + threadCounter;
        HpnsLogger.info(TAG, "Intent service name: " + this.threadName);
    }

    /**
     * Static so callers without an instance can use it; DONT_KILL_APP keeps the process alive
     * while the component state changes.
     */
    public static void disableService(Context context) {
        if (context == null) {
            HpnsLogger.warn(TAG, "disableService | context is null!");
            return;
        }
        // Once disabled, the system will not start this service component until enableService runs
        // again.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, Service.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reverses disableService; onCreate calls it on every start so a copy that was disabled
     * becomes startable again.
     */
    public static void enableService(Context context) {
        if (context == null) {
            HpnsLogger.warn(TAG, "enableService | context is null!");
            return;
        }
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, Service.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns null, so binding is not supported; clients talk to this service only through start
     * intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the worker thread and queues initialization on it instead of doing the work on the
     * main thread.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // Must be stored before the runnable below, which reads it on the other thread.
        appContext = getApplicationContext();
        HpnsLogger.debug(TAG, appContext, "service onCreate");
        // The Looper is valid after start(); getLooper blocks until the thread has prepared it.
        HandlerThread thread = new HandlerThread("IntentService[" + this.threadName + "]");
        thread.start();
        this.mApplicationLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(this.mApplicationLooper);
        // Posted first to the new queue, so it runs before any intent that onStart queues later;
        // handlers can rely on engineAdapter having been created.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                LogFile.rotate();
                Service.this.setHpnsServiceExceptionProc(Service.appContext);
                Service.enableService(Service.appContext);
                Service.engineAdapter = new HpnsEngineAdapter(Service.appContext);
                Service.engineAdapter.nmSystemInit();
                Service.this.registerNetworkStateReceiver();
                Service.this.registerUserPresentReceiver();
                Service.this.registerMediaStateReceiver();
                Service.this.registerPostRspReceiver();
                // Clears a flag that checkMasterService may have set while a stopping instance was
                // still alive, because the flag belongs to this instance but the queue is shared.
                Service.this.isDestroyed = false;
                HpnsLogger.info(Service.TAG, "PN svn number is: 0,SDK ver: 10");
            }
        });
    }

    /**
     * Order matters: the looper is quit and its thread joined before the engine and receivers are
     * torn down, so no queued work can use them halfway through teardown.
     */
    @Override
    public final void onDestroy() {
        // Messages still queued, including delayed reconnects, are discarded and never run.
        this.mApplicationLooper.quit();
        try {
            // Waits until the current message finishes; if interrupted, teardown goes on anyway.
            this.mApplicationLooper.getThread().join();
        } catch (InterruptedException e) {
            HpnsLogger.logException(e);
        }
        HpnsLogger.debug(TAG, appContext, "onDestroy");
        // Set after the thread has stopped, so it only matters for a ServiceHandler that receives
        // messages after this point.
        this.isDestroyed = true;
        if (engineAdapter != null) {
            engineAdapter.nmsSystemDestroy();
            engineAdapter = null;
        }
        unregisterNetworkStateReceiver();
        unregisterUserPresentReceiver();
        unregisterMediaStateReceiver();
        unregisterPostRspReceiver();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
        // with this context, so that failure is logged rather than allowed to abort onDestroy.
        try {
            unregisterCurrentReceiver();
        } catch (Exception e) {
            HpnsLogger.logException(e);
        }
    }

    /**
     * Only turns the intent into a message with what 2 and the startId in arg1; the real handling
     * is done later by onHandleIntent on the worker thread.
     */
    @Override
    public final void onStart(Intent intent, int startId) {
        // serviceHandler is created in onCreate, which the system always runs before the first
        // start call.
        Message msg = serviceHandler.obtainMessage();
        msg.what = 2;
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // may deliver a null intent, which onHandleIntent rejects.
        return START_STICKY;
    }

    /**
     * Each register method is idempotent through its null check, and each unregister method sets
     * the field back to null, so a later register works again.
     */
    private void registerNetworkStateReceiver() {
        if (this.networkStateReceiver != null) {
            HpnsLogger.warn(TAG, "regNetworkStateReceiver | network receiver is running, so ignore this req.");
            return;
        }
        this.networkStateReceiver = new HpnsNetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
        registerReceiver(this.networkStateReceiver, intentFilter);
    }

    private void unregisterNetworkStateReceiver() {
        if (this.networkStateReceiver == null) {
            HpnsLogger.warn(TAG, "unRegNetworkStateReceiver | network receiver is null, so ignore this req.");
            return;
        }
        unregisterReceiver(this.networkStateReceiver);
        this.networkStateReceiver = null;
    }

    private void registerUserPresentReceiver() {
        if (this.userPresentReceiver != null) {
            HpnsLogger.warn(TAG, "regUserPresentReceiver | userPresentReceiver is running, so ignore this req.");
            return;
        }
        this.userPresentReceiver = new HpnsUserPresentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(this.userPresentReceiver, intentFilter);
    }

    private void unregisterUserPresentReceiver() {
        if (this.userPresentReceiver == null) {
            HpnsLogger.warn(TAG, "unRegUserPresentReceiver | receiver is null, so ignore this req.");
            return;
        }
        unregisterReceiver(this.userPresentReceiver);
        this.userPresentReceiver = null;
    }

    /**
     * Media broadcasts carry a file: data URI; an IntentFilter that has no data scheme only
     * matches intents without data, so the scheme must be added or nothing would match.
     */
    private void registerMediaStateReceiver() {
        if (this.mediaStateReceiver != null) {
            HpnsLogger.warn(TAG, "mediaStaticReceiver is running, so ignore this req.");
            return;
        }
        this.mediaStateReceiver = new HpnsMediaStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addDataScheme("file");
        registerReceiver(this.mediaStateReceiver, intentFilter);
    }

    private void unregisterMediaStateReceiver() {
        if (this.mediaStateReceiver == null) {
            HpnsLogger.warn(TAG, "mMediaStateReceiver  receiver is null, so ignore this req.");
            return;
        }
        unregisterReceiver(this.mediaStateReceiver);
        this.mediaStateReceiver = null;
    }

    /**
     * Listens for POSTRESPONSE broadcasts from any sender, because the filter names only the
     * action.
     */
    private void registerPostRspReceiver() {
        if (this.postRspReceiver != null) {
            HpnsLogger.warn(TAG, "mPostRspReceiver is running, so ignore this req.");
            return;
        }
        this.postRspReceiver = new HpnsPostRspReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hpns.android.intent.POSTRESPONSE");
        registerReceiver(this.postRspReceiver, intentFilter);
    }

    private void unregisterPostRspReceiver() {
        if (this.postRspReceiver == null) {
            HpnsLogger.warn(TAG, "mPostRspReceiver  receiver is null, so ignore this req.");
            return;
        }
        unregisterReceiver(this.postRspReceiver);
        this.postRspReceiver = null;
    }

    /**
     * Resolves which installed copy acts as master. A request from this app's own package is
     * ignored; the highest reported version wins; either way a MASTERCHANGED broadcast names the
     * winner.
     */
    private void checkMasterService(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            HpnsLogger.error(TAG, appContext, "checkMasterService | bundle is null!");
            return;
        }
        String targetPackageName = extras.getString(EXTRA_PACKAGENAME);
        if (TextUtils.isEmpty(targetPackageName)) {
            HpnsLogger.error(TAG, appContext, "checkMasterService | targetPackageName is null!");
            return;
        }
        String currentPackageName = appContext.getPackageName();
        if (TextUtils.isEmpty(currentPackageName)) {
            HpnsLogger.error(TAG, appContext, "checkMasterService | currentPackageName is null!");
        } else if (targetPackageName.equals(currentPackageName)) {
            HpnsLogger.error(TAG, appContext, "checkMasterService | ignore req from currentPackage");
        } else {
            boolean isNewVersion = false;
            Intent masterChangedIntent = new Intent(ACTION_MASTERCHANGED);
            // Bundle.getInt returns 0 when the key is missing, so a request without a version
            // counts as older: 0 is not above 10, and this copy keeps the master role.
            int targetVersion = extras.getInt(EXTRA_VERSION);
            if (targetVersion < 0) {
                HpnsLogger.error(TAG, appContext, "isNewVersion | targetVersion(" + targetVersion + ") is error!");
            } else {
                HpnsLogger.debug(TAG, appContext, "isNewVersion | targetVersion=" + targetVersion + ", current version=" + 10);
                // Only a strictly higher version takes over: 11 does, while 10 does not, so two
                // copies at the same version both stay as they are.
                if (targetVersion > 10) {
                    isNewVersion = true;
                }
            }
            // Example: a request from another package with version 12 disables this component,
            // saves that package as master and broadcasts master=that package, version=12.
            if (isNewVersion) {
                HpnsLogger.debug(TAG, appContext, "checkMasterService | targetPackage(" + targetPackageName + ") has a new version(" + extras.getInt(EXTRA_VERSION) + "), so disable current service(" + currentPackageName + "), and stop self.");
                disableService(appContext);
                AppPreferences.saveMasterPackage(appContext, targetPackageName);
                masterChangedIntent.putExtra(EXTRA_MASTER, targetPackageName);
                masterChangedIntent.putExtra(EXTRA_VERSION, extras.getInt(EXTRA_VERSION));
                // Set before stopSelf so messages already queued are dropped instead of reaching
                // the engine.
                this.isDestroyed = true;
                stopSelf();
            } else {
                // This copy stays master and reports itself with version 10 so the sender can
                // defer to it.
                masterChangedIntent.putExtra(EXTRA_MASTER, currentPackageName);
                masterChangedIntent.putExtra(EXTRA_VERSION, 10);
            }
            // Sent without a permission, so any receiver registered for MASTERCHANGED gets it.
            appContext.sendBroadcast(masterChangedIntent);
            HpnsLogger.debug(TAG, appContext, "checkMasterService | sendBroadcast, action=com.nq.hpns.android.intent.MASTERCHANGED");
        }
    }

    /**
     * Registration path: validate the request, store the appId to package mapping, then either
     * answer from the engine's known regId or ask the engine to authenticate.
     */
    private void doRegister(Intent intent) {
        String checkMaster = intent.getExtras() == null ? null : (String) intent.getExtras().get("checkmaster");
        Log.i(TAG, "");
        // Only the exact string "yes" in extra checkmaster sends the request to the master check
        // instead; any other value, or none, means a normal registration.
        if (checkMaster == null || !checkMaster.equals("yes")) {
            String targetPackageName;
            Bundle extras = intent.getExtras();
            if (extras == null) {
                HpnsLogger.error(TAG, appContext, "doRegister | bundle is null!");
                return;
            }
            // The package comes from extra packageName, or failing that from the target package of
            // the PendingIntent in extra app.
            targetPackageName = (String) extras.get(EXTRA_PACKAGENAME);
            if (TextUtils.isEmpty(targetPackageName)) {
                PendingIntent pIntent = (PendingIntent) extras.get("app");
                if (pIntent == null) {
                    HpnsLogger.error(TAG, appContext, "doRegister | targetPackageName is empty!");
                    return;
                } else {
                    targetPackageName = pIntent.getTargetPackage();
                    if (TextUtils.isEmpty(targetPackageName)) {
                        HpnsLogger.error(TAG, appContext, "doRegister | targetPackageName is empty!");
                        return;
                    }
                }
            }
            // A missing appId reads as 0 and is rejected, as is any negative value.
            int appId = extras.getInt("appId");
            if (appId <= 0) {
                HpnsLogger.error(TAG, appContext, "doRegister | appId(" + appId + "), is error!");
                return;
            }
            String accountId = (String) extras.get(EXTRA_ACCOUNT_ID);
            if (TextUtils.isEmpty(accountId)) {
                HpnsLogger.error(TAG, appContext, "doRegister | accountId is empty!");
                return;
            }
            // Remember which package belongs to this appId
            Context context = appContext;
            // Locks on AppPreferences.class so the lazy creation of the shared preferences object
            // and the write cannot interleave with other code that locks the same class. commit
            // writes synchronously on this worker thread.
            synchronized (AppPreferences.class) {
                try {
                    if (AppPreferences.preferences == null) {
                        AppPreferences.preferences = context.getSharedPreferences("hpnsPreferences", Context.MODE_PRIVATE);
                    }
                    HpnsLogger.debug("HpnsPreferences", context, "storeAppPackageName | appId=" + appId + ", packageName=" + targetPackageName);
                    // Stores, for example, key PackageName_42 with the package name;
                    // regResult2App, doMessageFromEngine and doRegistrationFromEngine later look
                    // up this entry to address their broadcasts, so it must be written before the
                    // engine can reply.
                    AppPreferences.preferences.edit().putString("PackageName_" + appId, targetPackageName).commit();
                } catch (Exception e) {
                    HpnsLogger.logException(e);
                }
            }
            if (appId > 0) {
                if (TextUtils.isEmpty(accountId)) {
                    HpnsLogger.warn(TAG, "sendAuthReqToEngine | accountId is empty!");
                } else if (engineAdapter == null) {
                    HpnsLogger.warn(TAG, "sendAuthReqToEngine | mEngineAdapter is null!");
                } else {
                    // An empty result means the engine has no registration for this appId, so an
                    // auth request is sent and the reply arrives later as an engine message of
                    // subtype 2.
                    String regId = engineAdapter.nmsQueryRegIdViaAppId(appId);
                    if (TextUtils.isEmpty(regId)) {
                        engineAdapter.nmsSendAuthReqToEngine(appId, accountId);
                    } else if (appId != 1073938516 && appId != 1074136085) {
                        HpnsLogger.info(TAG, "sendAuthReqToEngine | query regId is not empty, so does not req engine.");
                        regResult2App(appId, regId, 0, ACTION_REGISTRATION);
                    }
                }
            } else {
                HpnsLogger.warn(TAG, "sendAuthReqToEngine | appId <= 0!");
            }
        } else {
            RegisterHelper.checkMaster(appContext);
        }
    }

    /**
     * Needs the same inputs as doRegister (a package from either source, appId above 0, non-empty
     * accountId), but writes no mapping and replies only through the engine.
     */
    private void doUnRegister(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            HpnsLogger.error(TAG, appContext, "failed to process unreg beacause bundle is null!");
            return;
        }
        // A request is rejected only when neither extra packageName nor the PendingIntent in app
        // gives a package name.
        if (TextUtils.isEmpty((String) extras.get(EXTRA_PACKAGENAME))) {
            PendingIntent pIntent = (PendingIntent) extras.get("app");
            if (pIntent == null) {
                HpnsLogger.error(TAG, appContext, "failed to process unreg beacause targetPackageName is empty!");
                return;
            } else if (TextUtils.isEmpty(pIntent.getTargetPackage())) {
                HpnsLogger.error(TAG, appContext, "doRegister | targetPackageName is empty!");
                return;
            }
        }
        int appId = extras.getInt("appId");
        if (appId <= 0) {
            HpnsLogger.error(TAG, appContext, "failed to process unreg beacause appId(" + appId + "), is error!");
            return;
        }
        String accountId = (String) extras.get(EXTRA_ACCOUNT_ID);
        if (TextUtils.isEmpty(accountId)) {
            HpnsLogger.error(TAG, appContext, "doRegister | accountId is empty!");
        } else if (engineAdapter == null) {
            HpnsLogger.warn(TAG, "failed to process unreg beacause mEngineAdapter is null!");
        } else {
            engineAdapter.nmsSendUnReqToEngine(appId, accountId);
        }
    }

    /**
     * Delivers an engine payload to the app registered for the appId, as extra message on a
     * RECEIVE broadcast.
     */
    private void doMessageFromEngine(RegistrationMessage regInfo) {
        int appId = regInfo.getAppId();
        String payLoad = regInfo.getPayLoad();
        // Payloads for these two appIds are dropped here, matching the two appIds that doRegister
        // and doRegistrationFromEngine never reply to.
        if (appId == 1073938516 || appId == 1074136085) {
            return;
        }
        String packageName = AppPreferences.getPackageName(appContext, appId);
        if (TextUtils.isEmpty(packageName)) {
            HpnsLogger.warn(TAG, "doMessageFromEngine | packageName is empty!");
            return;
        }
        // Example: for package a.b the permission is a.b.permission.MESSAGE; sendBroadcast only
        // delivers to receivers whose app holds it.
        String permission = packageName + ".permission.MESSAGE";
        HpnsLogger.info(TAG, "doMessageFromEngine | appId=" + appId + ", packageName=" + packageName);
        Intent gcmIntent = new Intent().setPackage(packageName).setAction(ACTION_REGISTER_RECEIVE).putExtra(EXTRA_MESSAGE, payLoad);
        appContext.sendBroadcast(gcmIntent, permission);
        HpnsLogger.info(TAG, "new message:" + payLoad + ", broadcast with permission:" + permission);
    }

    /**
     * Handles engine replies of subtype 2: appends a line to the log file, then maps msgId 1, 3
     * and 4 to the REGISTRATION, UNREGISTER and REGIDCHANGED broadcasts.
     */
    private void doRegistrationFromEngine(RegistrationMessage regInfo) {
        String regId = regInfo.getRegId();
        int msgId = regInfo.getMsgId();
        int code = regInfo.getCode();
        int appId = regInfo.getAppId();
        // May be null if no mapping was stored; the log line then reads null, and regResult2App
        // later drops the broadcast.
        String packageName = AppPreferences.getPackageName(appContext, appId);
        HpnsLogger.info(TAG, "doRegistrationFromEngine | appId=" + appId + ", code=" + code + ", packageName=" + packageName);
        if (engineAdapter != null) {
            engineAdapter.nmsGetchannelId();
            engineAdapter.nmsGetVersion();
        }
        // Appends only when LogFile.file is set and the file exists; the line is not written
        // otherwise.
        if (LogFile.file != null && LogFile.file.exists()) {
            BufferedWriter bw = null;
            try {
                // Opens in append mode with UTF-8 and an 8000-character buffer; each call writes
                // one tab-separated line ending in CRLF.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(LogFile.file, true), "UTF-8"), 8000);
                bw.write(LogFile.dateFormat.format(new Date()) + "\t" + packageName + "\t appId:" + appId + "\t regId:" + regId + "\t error code:" + code + "\r\n");
            } catch (Exception e) {
                String trace = e.toString();
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (int i = 0; stackTrace != null && i < stackTrace.length; i++) {
                    trace = trace + "\n" + stackTrace[i].toString();
                }
                Log.e("Global", "log output exception,maybe the log file is not exists," + trace);
            } finally {
                // Closing flushes the buffered line before the length check, so the new line
                // counts toward the limit; a 5100-byte file that receives a 40-byte line reaches
                // 5140, at least 5120, and is rotated.
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    // Start a new log file once it has grown too large
                    if (LogFile.file != null && LogFile.file.length() >= 5120) {
                        LogFile.rotate();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            HpnsLogger.warn("TAG", "the file save regId not exist");
        }
        // Any other msgId is only logged, and the two excluded appIds get no reply at all.
        if (appId != 1073938516 && appId != 1074136085) {
            if (msgId == 1) {
                regResult2App(appId, regId, code, ACTION_REGISTRATION);
            } else if (msgId == 3) {
                regResult2App(appId, regId, code, ACTION_UNREGISTER);
            } else if (msgId == 4) {
                regResult2App(appId, regId, code, ACTION_REGISTER_REGID_CHANGED);
            } else {
                HpnsLogger.warn(TAG, "doRegistrationFromEngine | msgId(" + msgId + ") is UNKNOWN!");
            }
        }
    }

    /**
     * Public so code outside this class can also send results. appId must be above 0, action must
     * be non-empty and a stored package must exist; otherwise nothing is sent.
     */
    public final void regResult2App(int appId, String regId, int errorCode, String action) {
        if (appId <= 0) {
            HpnsLogger.warn(TAG, "regResult2App | appId <= 0!");
        } else if (TextUtils.isEmpty(action)) {
            HpnsLogger.warn(TAG, "regResult2App | action is empty!");
        } else {
            String packageName = AppPreferences.getPackageName(appContext, appId);
            if (TextUtils.isEmpty(packageName)) {
                HpnsLogger.warn(TAG, "regResult2App | packageName is empty!");
                return;
            }
            String permission = packageName + ".permission.MESSAGE";
            // Receivers read registration_id and code; code 0 means success and any other value is
            // the engine's error code.
            Intent intent = new Intent().setPackage(packageName).setAction(action).putExtra("registration_id", regId).putExtra("code", errorCode);
            appContext.sendBroadcast(intent, permission);
            if (errorCode == 0) {
                HpnsLogger.info(TAG, "Register hpns successfully, regId:" + regId);
            } else {
                HpnsLogger.info(TAG, "Register hpns failed, resultCode:" + errorCode);
            }
            HpnsLogger.info(TAG, "regResult2App | sendBroadcast, regId:" + regId + ", action:" + intent.getAction() + ", permission:" + permission);
        }
    }

    /**
     * Schedules a ReconnectTask on the worker queue, unlike checkMasterService it only acts on
     * requests that name this app's own package.
     */
    private void postDelayedReconnect(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            HpnsLogger.warn(TAG, "postDelayedReconnect | bundle is null!");
            return;
        }
        String targetPackageName = extras.getString("packageName");
        if (TextUtils.isEmpty(targetPackageName)) {
            HpnsLogger.error(TAG, appContext, "postDelayedReconnect | targetPackageName is null!");
            return;
        }
        String currentPackageName = appContext.getPackageName();
        if (TextUtils.isEmpty(currentPackageName)) {
            HpnsLogger.error(TAG, appContext, "postDelayedReconnect | currentPackageName is null!");
        } else if (targetPackageName.equals(currentPackageName)) {
            // A missing delayTime reads as 0, so the task is queued to run right after the
            // messages already waiting.
            long delayTime = extras.getInt("delayTime");
            if (delayTime < 0) {
                HpnsLogger.error(TAG, appContext, "postDelayedReconnect | delayTime < 0");
            } else {
                // delayTime is a long, so the product is computed in long: 30 becomes 30000 ms
                // with no int overflow. onDestroy discards the task if it has not yet run.
                serviceHandler.postDelayed(new ReconnectTask(this), 1000 * delayTime);
                HpnsLogger.debug(TAG, appContext, "postDelayedReconnect | after " + delayTime + "s notifiyReConnect");
            }
        } else {
            HpnsLogger.debug(TAG, appContext, "postDelayedReconnect | targetPackage does not match currentPackage, so ignore req from current package");
        }
    }

    /**
     * arg1 chooses the subtype: 2 is a registration result and 4 is a pushed message; both carry a
     * RegistrationMessage as the Serializable under key mailId in the data Bundle.
     */
    private void onHandleInternalMsg(Message msg) {
        HpnsLogger.info(TAG, "onHandleInternalMsg | msgType:" + msg.arg1);
        switch (msg.arg1) {
            case 2:
                RegistrationMessage regMsg = (RegistrationMessage) msg.getData().getSerializable("mailId");
                if (regMsg == null) {
                    HpnsLogger.warn(TAG, "doRegistrationFromEngine | regInfo is null!");
                    return;
                } else {
                    doRegistrationFromEngine(regMsg);
                    return;
                }
            case 4:
                RegistrationMessage messageMsg = (RegistrationMessage) msg.getData().getSerializable("mailId");
                if (messageMsg == null) {
                    HpnsLogger.warn(TAG, "doMessageFromEngine | regInfo is null!");
                    return;
                } else {
                    doMessageFromEngine(messageMsg);
                    return;
                }
            default:
                HpnsLogger.warn(TAG, "onHandleInternalMsg | msg is UNKNOWN!");
                return;
        }
    }

    /**
     * Routes a start intent by action. Null intents, such as those from a sticky restart, and
     * empty actions are logged and dropped without stopping the service.
     */
    private void onHandleIntent(Intent intent) {
        if (intent == null) {
            HpnsLogger.error(TAG, appContext, "onHandleIntent | Intent is null!");
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            HpnsLogger.error(TAG, appContext, "onHandleIntent | Action is empty!");
            return;
        }
        Bundle extras = intent.getExtras();
        HpnsLogger.debug(TAG, appContext, "onHandleIntent | Service receive action=" + action + " from package: " + (extras == null ? null : extras.getString(EXTRA_PACKAGENAME)));
        if (ACTION_CHECK.equals(action)) {
            checkMasterService(intent);
        } else if (ACTION_REGISTER.equals(action)) {
            doRegister(intent);
        } else if (ACTION_UNREGISTER.equals(action)) {
            doUnRegister(intent);
        } else if (ACTION_RECONNECT.equals(action)) {
            postDelayedReconnect(intent);
        } else {
            HpnsLogger.error(TAG, appContext, "onHandleIntent | Action is UNKNOWN, stopSelf");
            stopSelf();
        }
    }

    /**
     * Releases the receiver kept in ReceiverRegistry.current and clears it, so a second call does
     * nothing.
     */
    private void unregisterCurrentReceiver() throws Exception {
        if (ReceiverRegistry.current != null) {
            unregisterReceiver(ReceiverRegistry.current);
            ReceiverRegistry.current = null;
        }
    }

    /**
     * Reads boolean meta-data OpenException from this app's manifest to decide whether to install
     * CrashHandler as the default handler for uncaught exceptions in every thread.
     */
    private void setHpnsServiceExceptionProc(Context context) {
        boolean enable = true;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // When the meta-data lookup succeeds, a missing bundle or key gives false; only a
            // failed package lookup leaves the starting value true.
            enable = metaData != null && metaData.getBoolean("OpenException");
            HpnsLogger.info(TAG, "hpns Set Getting Exception:" + enable);
        } catch (PackageManager.NameNotFoundException e) {
            HpnsLogger.warn(TAG, "hpns Get OpenExcetion form manifest fail");
            e.printStackTrace();
        }
        if (enable) {
            HpnsLogger.info(TAG, "hpns Exception entry");
            // Replaces the default uncaught exception handler for the whole process, not only for
            // this service's thread.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }
}
