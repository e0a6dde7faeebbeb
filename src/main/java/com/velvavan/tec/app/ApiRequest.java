/*
 * Volley request that turns body into JSON with fastjson and POSTs it as UTF-8. On a worker thread
 * it parses the reply into type, then hands the object to listener when Volley delivers it;
 * failures go to the errorListener. send adds the request to MyApp's shared queue, so MyApp must
 * already be created.
 */
package com.velvavan.tec.app;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * A POST of a JSON body to the app's server; the JSON answer is parsed into the given type.
 */
public class ApiRequest<T> extends Request<T> {
    private final Object body;
    private final Class<T> type;
    private final Response.Listener<T> listener;

    public ApiRequest(String url, Object body, Class<T> type, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.type = type;
        this.listener = listener;
        // Never cached, so every send goes to the network.
        setShouldCache(false);
    }

    /** Sends it through the app's request queue. */
    public ApiRequest<T> send() {
        MyApp.instance.requestQueue.add(this);
        return this;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Serialized each time Volley asks for it, so changes made to body before dispatch are the
        // ones sent.
        return JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(JSON.parseObject(json, type), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
