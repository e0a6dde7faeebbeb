/*
 * Base of every parsed answer; ChatService routes each answer on its code.
 */
package com.velvavan.tec.model.data.base;

/**
 * What every answer of the server carries: code 0 on success, else an error and its message.
 */
public class BaseResponse {
    public int code;
    public String msg;
}
