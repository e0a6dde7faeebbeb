/*
 * Immutable, serializable value carrying one push engine result: app id, message kind, result
 * code, registration id and payload, each read back through a plain getter.
 */
package com.torlazo.hpe;

import java.io.Serializable;

/**
 * One answer of the push engine: a registration result (msgId 1 register, 3 unregister,
 * 4 regId changed) or a pushed message with its payload.
 */
public class RegistrationMessage implements Serializable {
    /**
     * Fixed, so instances serialized earlier still read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;
    private final int appId;
    private final int msgId;
    private final int code;
    private final String regId;
    private final String payLoad;

    public RegistrationMessage(int appId, int msgId, int code, String regId, String payLoad) {
        this.appId = appId;
        this.msgId = msgId;
        this.code = code;
        this.regId = regId;
        this.payLoad = payLoad;
    }

    public int getAppId() {
        return appId;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getCode() {
        return code;
    }

    public String getRegId() {
        return regId;
    }

    public String getPayLoad() {
        return payLoad;
    }
}
