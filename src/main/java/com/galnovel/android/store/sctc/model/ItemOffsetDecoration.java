package com.galnovel.android.store.sctc.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same offset, read from a dimension resource, on every side of every grid item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private final int itemOffset;

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        // Rounded to whole pixels once, at construction.
        itemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their offset, so the gap between two items is twice the gap
        // at the edge.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
