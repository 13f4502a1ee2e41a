/*
 * Shows one row per state from a cursor of state keys and place counts. newView inflates the
 * layout given at construction and caches its two text views in the view's tag. bindView reads
 * that tag to fill in the state name, looked up from the key, and the count followed by a string
 * resource.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.ixnovik.app.R;
import com.ixnovik.app.database.LookupTables;

public class StateCursorAdapter extends CursorAdapter
{
    private int layoutId;
    private static class StateViewHolder
    {
        public TextView nameView;
        public TextView amountView;
    }

    public StateCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to)
    {
        // The true flag asks the CursorAdapter to requery automatically when its data changes.
        super(context, cursor, true);
        layoutId = layout;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
        int stateColumn = cursor.getColumnIndex("_id");
        int stateKey = cursor.getInt(stateColumn);
        String state = LookupTables.states.get(stateKey);
        String amount = cursor.getString(cursor.getColumnIndex("count"));

        // newView sets the tag on every view it creates. Either text view may be missing from the
        // layout, so each one is filled only if it was found.
        StateViewHolder holder = (StateViewHolder) v.getTag();
        if (null != holder.amountView)
            holder.amountView.setText(amount + " " + context.getString(R.string.home_statelist_places));
        if (null != holder.nameView)
            holder.nameView.setText(state);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
        StateViewHolder holder = new StateViewHolder();
        holder.nameView   = (TextView) v.findViewById(R.id.state_name_tv);
        holder.amountView = (TextView) v.findViewById(R.id.state_amount_tv);
        v.setTag(holder);

        return v;
    }
}
