/*
 * Response type whose data field holds the ClientLoginData with the chat id.
 */
package com.velvavan.tec.model.data.base;

/**
 * The answer to a client log/login: the user's chat.
 */
public class ClientLoginResponse extends BaseResponse {
    public ClientLoginData data;
}
