/*
 * Application entry point. It publishes itself as the static instance, sets the API base URL from
 * resources, sets up toasts, starts one uncached Volley queue and registers a receiver for
 * connectivity broadcasts. Other classes reach the queue and a Context through instance, so
 * nothing that uses them may run before onCreate.
 */
package com.velvavan.tec.app;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.android.volley.RequestQueue;
import com.hjq.toast.Toaster;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.velvavan.tec.hichat.observer.NetworkChangeReceiver;
import com.velvavan.tec.male.R;

import config.AppConfig;

/**
 * The application: holds the one request queue and listens for connectivity changes.
 */
public class MyApp extends Application {
    public static MyApp instance;
    public RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that code reached from the later steps can already use instance.
        instance = this;
        AppConfig.setBaseUrl(getString(R.string.server_url));
        Toaster.init(this);
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
