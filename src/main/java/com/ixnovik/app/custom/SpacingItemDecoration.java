/*
 * Adds a fixed top gap above each RecyclerView item, except above a first item whose view type
 * equals R.integer.campaign_type.
 */
package com.ixnovik.app.custom;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call zeroes the rectangle, so only the top offset can be non-zero.
        super.getItemOffsets(outRect, view, parent, state);

        int childPosition = parent.getChildAdapterPosition(view);
        int viewType = parent.getAdapter().getItemViewType(childPosition);

        // the first item gets no top spacing when it is a campaign
        if (childPosition != 0) {
            outRect.top = spacing;
        } else if (R.integer.campaign_type != viewType)
            outRect.top = spacing;
    }
}
