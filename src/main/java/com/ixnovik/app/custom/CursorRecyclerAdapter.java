package com.ixnovik.app.custom;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import net.sqlcipher.Cursor;

/**
 * RecyclerView adapter over a cursor. The cursor belongs to whoever hands it in (the loaders close
 * the cursors they replace), so this adapter never closes one.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Binds the row the cursor has already been moved to.
     */
    public abstract void bindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!cursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);
        bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * Shows newCursor and returns the old one, without closing it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Shows newCursor without closing the old one; notify redraws the list.
     */
    public void updateCursor(Cursor newCursor, boolean notify) {
        cursor = newCursor;
        if (notify)
            notifyDataSetChanged();
    }
}
