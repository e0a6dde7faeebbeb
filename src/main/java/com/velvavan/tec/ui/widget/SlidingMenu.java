/*
 * Measures its only child's two panels, the menu at four fifths of the width and the content at
 * full width, and starts scrolled so the menu is hidden. Each scroll reports the position and its
 * share of the menu width to a listener. When a drag lifts, the menu snaps open or closed and
 * isOpen is set, and CustomerLinearLayout reads that field.
 */
package com.velvavan.tec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A side menu: its only child holds the menu and then the content, side by side.
 * Scroll x 0 shows the menu, x menuWidth hides it.
 */
public class SlidingMenu extends HorizontalScrollView {
    public boolean isOpen;
    public int menuWidth;
    private boolean toggle;
    private boolean laidOut;
    private OnScrollerChangeListener listener;

    /** Hears the menu scroll; percent 0 is open, 1 closed. */
    public interface OnScrollerChangeListener {
        default void onScrollChanged(int scrollX, float percent) {
        }
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public void setOnScrollerChangeListener(OnScrollerChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup wrapper = (ViewGroup) getChildAt(0);
        // Example: a width of 1080 px gives menuWidth 864, and the wrapper's total width is 864 +
        // 1080.
        menuWidth = width * 4 / 5;
        // The child widths are set before super.onMeasure so the measure uses them.
        wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
        wrapper.getChildAt(1).getLayoutParams().width = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first layout scrolls to hide the menu; later layouts leave the scroll where it
        // is, so an open menu stays open.
        if (!laidOut) {
            laidOut = true;
            scrollTo(menuWidth, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The menuWidth > 0 check keeps out a division by zero before the first measure, which
        // would give an infinite or NaN percent.
        if (listener != null && menuWidth > 0) {
            // Example: with scrollX 432 and menuWidth 864 the listener gets 0.5.
            listener.onScrollChanged(l, l * 1f / menuWidth);
        }
    }

    /** A drag ends with the menu wholly open or wholly closed. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Example: with menuWidth 864 the midpoint is 432, so a lift at scrollX 300 opens the
            // menu and a lift at 500 closes it.
            isOpen = getScrollX() < menuWidth / 2;
            smoothScrollTo(isOpen ? 0 : menuWidth, 0);
            setToggle(isOpen);
            // Returning without calling super skips the scroll view's own handling of the lift, so
            // its fling does not move the menu past the snap target.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
