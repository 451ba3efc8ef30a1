/*
 * Adds a fixed gap before every cell except the first: above it in a vertical linear list,
 * otherwise to its left.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Puts space px between the cells of a linear list, along its orientation. */
public class CustomRecyclerLinearDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public CustomRecyclerLinearDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 and NO_POSITION (-1) get no offset, so gaps sit only between cells; with 3
        // cells and space 8, cells 1 and 2 get 8 px each.
        if (parent.getChildAdapterPosition(view) <= 0) {
            return;
        }
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any layout manager that is not a vertical LinearLayoutManager falls through to a left
        // gap.
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.VERTICAL) {
            outRect.top = space;
        } else {
            outRect.left = space;
        }
    }
}
