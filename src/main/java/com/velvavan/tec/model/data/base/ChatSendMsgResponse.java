/*
 * ChatPresenter treats a response of this class as the result of a message sync.
 */
package com.velvavan.tec.model.data.base;

/**
 * The answer to a synced chat message; data is its id on the server.
 */
public class ChatSendMsgResponse extends BaseResponse {
    public Long data;
}
