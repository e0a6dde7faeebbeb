package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the auto-layout library (not served by the registries here): a plain FrameLayout.
 */
public class AutoFrameLayout extends FrameLayout {
    /**
     * Sizes from the layout attributes stay as written here, whereas the library's auto layouts
     * rescale pixel values to the screen against a design size.
     */
    public AutoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
