/*
 * Lets its own children receive touches only while the linked SlidingMenu is closed; it reads the
 * menu's isOpen field on each touch.
 */
package com.velvavan.tec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The main content beside the side menu: while the menu is open its children get no touches,
 * so a tap reaches the menu's container, which closes the menu.
 */
public class CustomerLinearLayout extends LinearLayout {
    private SlidingMenu slideMenu;

    public CustomerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideMenu(SlidingMenu slideMenu) {
        this.slideMenu = slideMenu;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && binds before ||: when the menu exists and is open this returns true, and the
        // touch is taken from the children. Otherwise the normal LinearLayout decision applies.
        return slideMenu != null && slideMenu.isOpen || super.onInterceptTouchEvent(ev);
    }
}
