/*
 * Response type for a chat state update; data holds a Long value.
 */
package com.velvavan.tec.model.data.base;

/**
 * The answer to a chat state update.
 */
public class UpdateWebStateResponse extends BaseResponse {
    public Long data;
}
