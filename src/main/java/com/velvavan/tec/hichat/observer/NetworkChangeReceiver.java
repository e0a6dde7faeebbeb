/*
 * Reacts to connectivity broadcasts by calling every registered listener and, when a network is
 * connected, starting BroadcastService once for each pending job. One pass can start the service
 * up to three times, one intent per job: type 2 if activation failed, type 0 if a user account is
 * stored but loginStatus is not 1, and type 1 if the push token is not yet flagged as uploaded.
 * When there is no connected network, it only calls the listeners.
 */
package com.velvavan.tec.hichat.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;

import logging.AppLog;
import manager.ActivationManager;
import manager.UserSession;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * This is a shared static list of observers. Callers add and remove entries directly, and
     * onReceive calls each one on every broadcast, whether the network is connected or not.
     */
    public static ArrayList<NetworkChangeListener> mListeners = new ArrayList<NetworkChangeListener>();


    public interface NetworkChangeListener {
        void onNetworkChange();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a ConnectivityManager nothing happens at all, not even the listener callbacks.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // The userAccount part logs true when no account is stored; it does not log the
            // account itself.
            AppLog.log("network change receive" +
                    " activeNetInfo: " + activeNetInfo +
                    " loginstatus: " + UserSession.getPreferences().getInt("loginStatus", 2) +
                    " uploadPnflag: " + UserSession.getPreferences().getBoolean("uploadPNTokenFlag", false) +
                    " userAccount: " + (UserSession.getUserAccount() == null));
            if (activeNetInfo != null){
                AppLog.log(new StringBuilder(" activeNetInfo.isConnected(): ").append(activeNetInfo.isConnected()).toString());
            }
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                AppLog.log(new StringBuilder(" mListeners.size() : ").append(mListeners.size()).toString());
                if(mListeners.size() > 0){
                    for (NetworkChangeListener listener : mListeners){
                        listener.onNetworkChange();
                    }
                }
                if("activate_failed".equals(ActivationManager.getActivationState(context))){
                    Intent i = new Intent(context,BroadcastService.class);
                    i.putExtra("type",2);
                    context.startService(i);
                }
                if(!TextUtils.isEmpty(UserSession.getUserAccount())) {
                    // loginStatus defaults to 2 when it is unset, so a stored account with no
                    // saved status also starts the type 0 job.
                    if (UserSession.getPreferences().getInt("loginStatus", 2) != 1) {
                        Intent i = new Intent(context, BroadcastService.class);
                        i.putExtra("type", 0);
                        context.startService(i);
                    }
                }
                // A missing uploadPNTokenFlag counts as false, so the token upload is requested on
                // every connect until the flag is stored as true.
                if(!UserSession.getPreferences().getBoolean("uploadPNTokenFlag", false)){
                    Intent i = new Intent(context, BroadcastService.class);
                    i.putExtra("type", 1);
                    context.startService(i);
                }
            }else if(mListeners.size() > 0){
                for (NetworkChangeListener listener : mListeners){
                    listener.onNetworkChange();
                }
            }
        }
    }

}
