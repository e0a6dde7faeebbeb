package com.torlazo.hpe.jni;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.torlazo.hpe.RegistrationMessage;
import com.torlazo.hpe.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Java side of the native push engine, which can't be had here. It keeps the
 * registrations in memory and answers to Service.serviceHandler the way the engine does:
 * an internal message (what 1, arg1 2) carrying a RegistrationMessage under "mailId".
 */
public class HpnsEngineAdapter {
    private final Map<Integer, String> regIds = new HashMap<>();
    private final Context context;
    public int connections;

    public HpnsEngineAdapter(Context context) {
        this.context = context;
    }

    public void nmSystemInit() {
        connections++;
    }

    public void nmsSystemDestroy() {
        connections = 0;
        regIds.clear();
    }

    public String nmsQueryRegIdViaAppId(int appId) {
        String regId = regIds.get(appId);
        return regId == null ? "" : regId;
    }

    public void nmsSendAuthReqToEngine(int appId, String accountId) {
        String regId = UUID.nameUUIDFromBytes((context.getPackageName() + appId + accountId).getBytes()).toString();
        regIds.put(appId, regId);
        answer(new RegistrationMessage(appId, 1, 0, regId, null));
    }

    public void nmsSendUnReqToEngine(int appId, String accountId) {
        answer(new RegistrationMessage(appId, 3, 0, regIds.remove(appId), null));
    }

    public String nmsGetchannelId() {
        return context.getPackageName();
    }

    public int nmsGetVersion() {
        return 10;
    }

    private void answer(RegistrationMessage result) {
        Message msg = Service.serviceHandler.obtainMessage(1);
        msg.arg1 = 2;
        Bundle data = new Bundle();
        data.putSerializable("mailId", result);
        msg.setData(data);
        Service.serviceHandler.sendMessage(msg);
    }
}
