/*
 * Single callback that receives the action number reported by the bottom bar.
 */
package com.velvavan.tec.hichat.widget;

/**
 * Hears the chat bottom bar's actions: 1 send, 2 retry, 3 image.
 */
public interface BottomActionListener {
    void onAction(int action);
}
