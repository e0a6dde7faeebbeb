/*
 * Server answer whose data, parsed from JSON, holds the user id in a private field reached through
 * its getter and setter.
 */
package com.velvavan.tec.model.data.base;

/**
 * The answer to an activation: the user id of this device.
 */
public class ActivateResponse extends BaseResponse {
    public ActivateInfo data;

    public static class ActivateInfo {
        private long user_id;

        public long getUser_id() {
            return user_id;
        }

        public void setUser_id(long user_id) {
            this.user_id = user_id;
        }
    }
}
