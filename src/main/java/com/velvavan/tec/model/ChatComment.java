/*
 * Serializable type with a fixed serialVersionUID and no fields of its own.
 */
package com.velvavan.tec.model;

import java.io.Serializable;

/**
 * Nested part of a UserChatListItem; serialized with it.
 */
public class ChatComment implements Serializable {
    private static final long serialVersionUID = 1L;
}
