/*
 * Callback the chat service calls with each server answer, a failed request or a doctor message.
 * Code 0 goes to onSuccess and any other code goes to onError.
 */
package app.webview;

import com.velvavan.tec.model.data.base.BaseResponse;

import java.util.HashMap;

/**
 * Hears the chat service: server answers (success or error code), failed requests, and the
 * doctor messages it hands on (onRequestData).
 */
public interface ChatCallback {
    void onSuccess(BaseResponse response);

    void onError(BaseResponse response);

    void onException();

    /**
     * For a failed request this comes first, with the error as text, and onException follows it.
     */
    void onExceptionMessage(String msg);

    void onInitSuccess();

    void onRequestData(HashMap<String, Object> maps);
}
