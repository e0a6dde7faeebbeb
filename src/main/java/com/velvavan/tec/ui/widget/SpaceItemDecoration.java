/*
 * Sets an offset of 10 dp below every item of the RecyclerView, including the last item.
 */
package com.velvavan.tec.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap below every item of a list.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The dp value is turned into pixels by the screen density: at density 3.0 the gap is 30
        // px.
        outRect.bottom = (int) (10 * view.getResources().getDisplayMetrics().density);
    }
}
