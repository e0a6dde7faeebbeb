/*
 * Robolectric tests of the push Service. Each test builds and creates a fresh Service, clears the
 * cached AppPreferences, and drives it through start intents (REGISTER, UNREGISTER, CHECK,
 * RECONNECT) or messages sent to Service.serviceHandler. The service does its work on
 * mApplicationLooper, so every step idles that looper before asserting. Results are read from the
 * broadcasts the shadow application records, the static engineAdapter, the package manager's
 * component state and the LogFile.
 */
package com.torlazo.hpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Message;

import com.torlazo.hpe.util.AppPreferences;
import com.torlazo.hpe.util.LogFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private static final String REGISTER = "com.nq.hpns.android.intent.REGISTER";
    private Application app;
    private ServiceController<Service> controller;
    private Service service;
    /**
     * Receivers already registered before the service exists; receiver counts are checked relative
     * to this baseline.
     */
    private int appReceivers;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test starts without the preferences object a previous test left in the
        // static field.
        AppPreferences.preferences = null;
        appReceivers = shadowOf(app).getRegisteredReceivers().size();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        // Runs the work the service posted while it was being created.
        idle();
    }

    private void idle() {
        shadowOf(service.mApplicationLooper).idle();
    }

    private void start(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1, then lets the
        // posted work finish.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private Intent register(String pkg, int appId, String account) {
        return new Intent(REGISTER).putExtra("packageName", pkg).putExtra("appId", appId).putExtra("accountId", account);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void createRegistersReceiversAndDestroyReleasesThem() {
        assertNotNull(Service.engineAdapter);
        assertEquals(1, Service.engineAdapter.connections);
        // Creation connects the engine once and adds four receivers. destroy nulls engineAdapter
        // and unregisters all four.
        assertEquals(appReceivers + 4, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Service.class)));
        controller.destroy();
        assertNull(Service.engineAdapter);
        assertEquals(appReceivers, shadowOf(app).getRegisteredReceivers().size());

        // With the application's meta-data removed, a second service still creates its engine and
        // the same four receivers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        controller = Robolectric.buildService(Service.class).create();
        shadowOf(controller.get().mApplicationLooper).idle();
        assertNotNull("a host app without meta-data", Service.engineAdapter);
        assertEquals(appReceivers + 4, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void registerBroadcastsRegIdThenAnswersFromTheStoredOne() {
        start(register("org.client", 7, "acc"));
        assertEquals("org.client", AppPreferences.getPackageName(app, 7));
        // The first REGISTER stores the package under app id 7, then broadcasts REGISTRATION with
        // code 0 and a registration id to that package only.
        Intent result = broadcasts().get(0);
        assertEquals("com.nq.hpns.android.intent.REGISTRATION", result.getAction());
        assertEquals("org.client", result.getPackage());
        assertEquals(0, result.getIntExtra("code", -1));
        String regId = result.getStringExtra("registration_id");
        assertEquals(regId, Service.engineAdapter.nmsQueryRegIdViaAppId(7));
        // The log length taken here shows that the repeated REGISTER wrote nothing more to the
        // log, while the same id was broadcast again.
        long logged = LogFile.file.length();

        start(register("org.client", 7, "acc"));
        assertEquals(2, broadcasts().size());
        assertEquals(regId, broadcasts().get(1).getStringExtra("registration_id"));
        assertEquals("the engine was not asked again", logged, LogFile.file.length());
    }

    @Test
    public void registerWithMissingFieldsSendsNothing() {
        // An empty package, app id 0, an empty account and a missing appId extra each stop
        // registration: nothing is broadcast and the engine has no id for app 7.
        start(register("", 7, "acc"));
        start(register("org.client", 0, "acc"));
        start(register("org.client", 7, ""));
        start(new Intent(REGISTER).putExtra("packageName", "org.client").putExtra("accountId", "acc"));
        assertTrue(broadcasts().isEmpty());
        assertEquals("", Service.engineAdapter.nmsQueryRegIdViaAppId(7));
    }

    @Test
    public void registerWithCheckMasterAsksThePushServices() {
        // Installs a service in another package that answers the CHECK action, so the register
        // call has a push service to ask.
        ServiceInfo info = new ServiceInfo();
        info.packageName = "org.other";
        info.name = "org.other.PushService";
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName("org.other", "org.other.PushService"),
                new IntentFilter("com.nq.hpns.android.intent.CHECK"));
        // With checkmaster set, REGISTER starts CHECK services, sending this package and version
        // 10, and broadcasts no registration.
        start(register("org.client", 7, "acc").putExtra("checkmaster", "yes"));
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.nq.hpns.android.intent.CHECK", check.getAction());
        assertEquals(app.getPackageName(), check.getStringExtra("packageName"));
        assertEquals(10, check.getIntExtra("version", 0));
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void unregisterBroadcastsTheEngineAnswer() {
        start(register("org.client", 7, "acc"));
        String regId = broadcasts().get(0).getStringExtra("registration_id");
        // Without appId the UNREGISTER is ignored, so only the earlier REGISTRATION broadcast
        // exists.
        start(new Intent("com.nq.hpns.android.intent.UNREGISTER").putExtra("packageName", "org.client").putExtra("accountId", "acc"));
        assertEquals(1, broadcasts().size());
        start(new Intent("com.nq.hpns.android.intent.UNREGISTER").putExtra("packageName", "org.client")
                .putExtra("appId", 7).putExtra("accountId", "acc"));
        // With appId, the UNREGISTER broadcast carries the id issued at registration, and the
        // engine then holds no id for app 7.
        Intent result = broadcasts().get(1);
        assertEquals("com.nq.hpns.android.intent.UNREGISTER", result.getAction());
        assertEquals(regId, result.getStringExtra("registration_id"));
        assertEquals("", Service.engineAdapter.nmsQueryRegIdViaAppId(7));
    }

    @Test
    public void checkFromNewerMasterDisablesThisService() {
        // A CHECK from org.other with version 11, above this service's 10, stores org.other as
        // MasterPackage, announces MASTERCHANGED, disables this component and stops the service.
        start(new Intent("com.nq.hpns.android.intent.CHECK").putExtra("packageName", "org.other").putExtra("version", 11));
        Intent changed = broadcasts().get(0);
        assertEquals("com.nq.hpns.android.intent.MASTERCHANGED", changed.getAction());
        assertEquals("org.other", changed.getStringExtra("master"));
        assertEquals(11, changed.getIntExtra("version", 0));
        assertEquals("org.other", AppPreferences.preferences.getString("MasterPackage", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Service.class)));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkFromOlderOrSamePackageKeepsThisMaster() {
        // Version 9 from another package gets one MASTERCHANGED that names this package with
        // version 10. A CHECK naming this package itself gets no answer, whatever its version.
        start(new Intent("com.nq.hpns.android.intent.CHECK").putExtra("packageName", "org.other").putExtra("version", 9));
        start(new Intent("com.nq.hpns.android.intent.CHECK").putExtra("packageName", app.getPackageName()).putExtra("version", 99));
        assertEquals(1, broadcasts().size());
        assertEquals(app.getPackageName(), broadcasts().get(0).getStringExtra("master"));
        assertEquals(10, broadcasts().get(0).getIntExtra("version", 0));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Service.class)));
    }

    @Test
    public void reconnectRunsAfterTheDelayForThisPackageOnly() {
        // A RECONNECT for another package is ignored. For this package, delayTime 3 brings a
        // second connection after more than 2.9 s and by 3.1 s, which fits a delay of 3000 ms.
        start(new Intent("com.nq.hpns.android.intent.RECONNECT").putExtra("packageName", "org.other").putExtra("delayTime", 3));
        start(new Intent("com.nq.hpns.android.intent.RECONNECT").putExtra("packageName", app.getPackageName()).putExtra("delayTime", 3));
        shadowOf(service.mApplicationLooper).idleFor(java.time.Duration.ofMillis(2900));
        assertEquals(1, Service.engineAdapter.connections);
        shadowOf(service.mApplicationLooper).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(2, Service.engineAdapter.connections);
    }

    @Test
    public void unknownActionStopsTheService() {
        // An action the service does not handle ends in stopSelf.
        start(new Intent("org.unknown"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pushMessageReachesTheRegisteredPackage() {
        start(register("org.client", 7, "acc"));
        // Only app id 7 is registered, so the message for 8 is dropped and the broadcast count
        // stays at two.
        push(7, "hello");
        push(8, "lost");
        Intent received = broadcasts().get(1);
        assertEquals("com.nq.hpns.android.intent.RECEIVE", received.getAction());
        assertEquals("org.client", received.getPackage());
        assertEquals("hello", received.getStringExtra("message"));
        assertEquals(2, broadcasts().size());
    }

    /**
     * Builds the message the handler reads: what 1, arg1 4, and a RegistrationMessage for the
     * given app id and payload, stored under mailId.
     */
    private void push(int appId, String payload) {
        Message msg = Service.serviceHandler.obtainMessage(1);
        msg.arg1 = 4;
        Bundle data = new Bundle();
        data.putSerializable("mailId", new RegistrationMessage(appId, 0, 0, null, payload));
        msg.setData(data);
        Service.serviceHandler.sendMessage(msg);
        idle();
    }

    @Test
    public void registrationResultsAreLoggedAndTheFileRotates() throws Exception {
        // A registration line holds the package, a tab and the app id. After the current file is
        // padded by 5120 bytes, the next registration leaves LogFile.file pointing to a different
        // file that exists and is empty.
        File first = LogFile.file;
        start(register("org.client", 7, "acc"));
        String log = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("org.client\t appId:7"));
        try (FileOutputStream out = new FileOutputStream(first, true)) {
            out.write(new byte[5120]);
        }
        start(register("org.client", 8, "acc"));
        assertNotEquals(first, LogFile.file);
        assertTrue(LogFile.file.exists());
        assertEquals(0, LogFile.file.length());
    }
}
