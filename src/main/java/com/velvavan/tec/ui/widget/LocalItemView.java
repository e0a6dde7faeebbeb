/*
 * A text view with no added behavior; it is used for the side menu entries.
 */
package com.velvavan.tec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * An entry of the side menu.
 */
public class LocalItemView extends AppCompatTextView {
    public LocalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
