/*
 * Background service that takes an int extra "type" and runs one of two reporting jobs: 1 uploads
 * the push token through AppLog, and 2 retries device activation when the stored activation state
 * is "activate_failed". The retry builds a request from ActivationManager's device info, version,
 * state flag and URL-encoded activation key, then posts it to AppConfig.activateUrl. On a
 * successful reply it stores the returned user id and switches the state to "activated", so later
 * type 2 starts skip the request.
 */
package com.velvavan.tec.hichat.observer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.model.data.base.ActivateResponse;

import config.AppConfig;
import helper.PreferenceUtils;
import logging.AppLog;
import manager.ActivationManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 推送令牌和设备激活上报服务
 */
public class BroadcastService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no extras to read, so it goes straight to the default start behaviour.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        // 1: upload push token, 2: activate device
        switch (intent.getIntExtra("type", 0)){
            case 1:
                AppLog.uploadPushToken(getApplicationContext());
                break;
            case 2:
                AppLog.log("loadingActivateAndLocation : activate devices");
                // A new request is sent only after a failed activation; any other state leaves
                // this job without network traffic.
                if (ActivationManager.getActivationState(MyApp.instance).equalsIgnoreCase("activate_failed")) {
                    getData();
                }
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means the service can be started but not bound.
        return null;
    }

    /***************************** 获取上报数据 *********************************************/
    private void getData() {
        AppLog request = new AppLog();

        request.deviceInfo = ActivationManager.getDeviceInfo(MyApp.instance);
        request.version = ActivationManager.getVersion();
        request.activateFailed = ActivationManager.getActivationState(MyApp.instance).equalsIgnoreCase("activate_failed");
        try {
            // If encoding fails, the key field stays unset and the request is still sent.
            request.activationKey = URLEncoder.encode(ActivationManager.getActivationKey(MyApp.instance), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        AppLog.log(" request : json = " + JSON.toJSONString(request));
        AppLog.log(" request  :   url " + AppConfig.activateUrl);
        new ApiRequest<>(AppConfig.activateUrl, request, ActivateResponse.class, response -> {
            // The reply needs both a zero code and a data payload. Any other reply, or a transport
            // error that is only logged, leaves the state at "activate_failed", so the next type 2
            // start tries again.
            if (response.code == 0 && response.data != null) {
                PreferenceUtils.putLong("user_id", response.data.getUser_id());
                ActivationManager.setActivationState(MyApp.instance, "activated");
            }
        }, error -> AppLog.log(" request : error " + error)).send();
    }

}
