/*
 * Drives the main screen. attach readies ChatManager on the main looper and then tells the view
 * the service is ready. loadData either activates the device or, once it is activated, fetches the
 * filter words. ChatCallback.onRequestData turns background chat messages into a badge. Every
 * server answer arrives through ApiRequest callbacks and is checked against a view that detach may
 * have cleared.
 */
package mainpage;

import android.os.Handler;
import android.os.Looper;

import com.velvavan.tec.app.ApiRequest;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.model.data.base.ActivateResponse;
import com.velvavan.tec.model.data.base.BaseResponse;
import com.velvavan.tec.model.data.base.FilterWordsItem;

import java.util.HashMap;

import app.webview.ChatCallback;
import config.AppConfig;
import helper.PreferenceUtils;
import logging.AppLog;
import manager.ActivationManager;
import mvp.BasePresenter;

/**
 * The main screen's presenter: readies the chat service, activates the device, loads the filter
 * words, and shows the badge for doctor messages of the background chat.
 * state 1 once the filter words are settled.
 */
public class MainPresenter extends BasePresenter<ChatMainView> implements ChatCallback {
    public int state;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void attach(ChatMainView view) {
        super.attach(view);
        // Posted rather than run inline, so ChatManager.prepare runs after attach returns, on the
        // main thread.
        mainHandler.post(() -> {
            ChatManager.prepare();
            if (this.view != null) {
                this.view.onServiceReady();
            }
        });
    }

    public void loadData() {
        // Until the app_activate preference is true, this call activates instead and loads no
        // filter words.
        if (!PreferenceUtils.getBoolean("app_activate", false)) {
            activate();
            return;
        }
        new ApiRequest<>(AppConfig.filterWordsUrl, new HashMap<>(), FilterWordsItem.ListResponse.class, response -> {
            // A nonzero code counts as a failure, just like a request error.
            if (view != null && response.code == 0) {
                view.onFilterWordsLoaded(response.data);
            } else if (view != null) {
                view.onFilterWordsFailed();
            }
        }, error -> {
            if (view != null) {
                view.onFilterWordsFailed();
            }
        }).send();
    }

    private void activate() {
        AppLog request = new AppLog();
        request.deviceInfo = ActivationManager.getDeviceInfo(MyApp.instance);
        request.version = ActivationManager.getVersion();
        request.activationKey = ActivationManager.getActivationKey(MyApp.instance);
        // view is used unchecked here, so activation requires an attached view.
        view.onLoadStart();
        // The AppLog object is the request body; its three fields are filled just above.
        new ApiRequest<>(AppConfig.activateUrl, request, ActivateResponse.class, response -> {
            if (response.code == 0) {
                ActivationManager.setActivationState(MyApp.instance, "activated");
                if (view != null) {
                    view.onLoadEnd();
                    view.onActivateLoaded(response.data);
                }
            } else {
                activateFailed();
            }
        }, error -> activateFailed()).send();
    }

    /**
     * Shared by both failure paths, a nonzero code and a request error: it records
     * activate_failed, then reports the error if a view is still attached.
     */
    private void activateFailed() {
        ActivationManager.setActivationState(MyApp.instance, "activate_failed");
        if (view != null) {
            view.onLoadError();
        }
    }

    /** A doctor message of the background chat. */
    @Override
    public void onRequestData(HashMap<String, Object> maps) {
        // Posted to the main looper so showBadge runs on the main thread, whichever thread calls
        // this.
        mainHandler.post(() -> {
            if (view != null) {
                view.showBadge();
            }
        });
    }

    /**
     * The remaining ChatCallback methods have no effect here.
     */
    @Override
    public void onSuccess(BaseResponse response) {
    }

    @Override
    public void onError(BaseResponse response) {
    }

    @Override
    public void onException() {
    }

    @Override
    public void onExceptionMessage(String msg) {
    }

    @Override
    public void onInitSuccess() {
    }
}
