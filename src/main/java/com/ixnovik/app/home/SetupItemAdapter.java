/*
 * Shows a selectable list of states for notification setup, backed by a cursor of state ids. The
 * selected set starts as a copy of the stored notification states. It is then changed by taps on
 * rows and by toggleSelectAll, each of which calls the subclass's onSelectionChanged. While locked
 * is set, taps and toggling leave the selection unchanged.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.CursorRecyclerAdapter;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.LookupTables;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.Cursor;

public abstract class SetupItemAdapter extends CursorRecyclerAdapter<SetupItemAdapter.SetupItemHolder> {

    /**
     * Shared by every row holder and the toggle methods; the subclass is told of each change but
     * must read the set itself.
     */
    public Set<Integer> selectedIds;
    /**
     * Checked before every selection change, so a locked list ignores input.
     */
    public boolean locked = false;

    @Override
    public void bindViewHolder(SetupItemHolder holder, Cursor cursor) {
        // Holders are recycled, so the id, name and selected flag are reset here on every bind.
        Integer _id = cursor.getInt(cursor.getColumnIndex("_id"));
        String stateName = LookupTables.states.get(_id);
        holder.stateName.setText(stateName);
        holder.itemId = _id;
        holder.selected = selectedIds.contains(_id);
        holder.refreshState();
    }

    @Override
    public SetupItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notif_setup_item_layout, parent, false);
        // The anonymous subclass gives each holder the adapter's click behaviour, since the base
        // holder's onClick does nothing.
        SetupItemHolder holder = new SetupItemHolder(layout) {
            @Override
            public void onClick(View v) {
                if (locked) return;

                if (selectedIds.contains(itemId)) {
                    selectedIds.remove(itemId);
                    selected = false;
                } else {
                    selectedIds.add(itemId);
                    selected = true;
                }
                SetupItemAdapter.this.onSelectionChanged();
                refreshState();
            }
        };
        layout.setOnClickListener(holder);
        return holder;
    }

    public SetupItemAdapter(Context context, Cursor c) {
        super(context, c);
        selectedIds = new HashSet<>(AppPreferences.getNotificationStates());
    }

    protected abstract void onSelectionChanged();

    private void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
        onSelectionChanged();
    }

    private void selectAll() {
        selectedIds.addAll(LookupTables.states.keySet());
        notifyDataSetChanged();
        onSelectionChanged();
    }

    /**
     * Compares sizes against the lookup table. Example: with 32 states, 32 selected ids clear the
     * set; 31 selected ids add all 32.
     */
    public void toggleSelectAll() {
        if (locked) return;

        if (selectedIds.size() == LookupTables.states.size()) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    public static class SetupItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView stateName;
        public ImageView tickImage;
        public boolean selected;
        public Integer itemId;

        public SetupItemHolder(View layout) {
            super(layout);
            tickImage = (ImageView) layout.findViewById(R.id.notif_setup_item_tick_image);
            stateName = (TextView) layout.findViewById(R.id.notif_setup_item_state_name);
            selected = false;
            itemId = -1;
        }

        public void refreshState() {
            stateName.setTextColor(stateName.getResources()
                    .getColor(selected ? R.color.alamesa_enabled : R.color.alamesa_white));
            tickImage.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Empty here; rows created by the adapter override it to toggle selection.
         */
        @Override
        public void onClick(View v) {}
    }

}
