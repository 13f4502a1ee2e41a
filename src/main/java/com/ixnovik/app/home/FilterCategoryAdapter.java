/*
 * Shows a list of category names with one row per id, each drawn as chosen or not chosen.
 * selectAll, deselectAll and toggleItem change the shared filter entry for filterType, passing
 * filterKey along. getView repaints every row from that entry.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixnovik.app.R;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.RestaurantDatabase.FilterState.FilterType;

import java.util.HashMap;

/**
 * List adapter over category ids. Selection lives in RestaurantDatabase.filters under filterType,
 * not in the adapter, so each rebind paints the stored state.
 */
public class FilterCategoryAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    FilterType filterType;
    /**
     * The order of ids sets the row order. Row i shows labels.get(ids[i]), and getItemId returns
     * the category id itself. ids must not be null, since getCount reads its length.
     */
    Integer []ids;
    HashMap<Integer, String> labels;
    String filterKey;

    public class CategoryViewHolder {
        public TextView nameView;
        public ImageView selectedIcon;
    }

    public FilterCategoryAdapter(Context context, HashMap<Integer, String> labels, Integer []ids,
                                 FilterType filterType, String filterKey) {
        this.context = context;
        this.labels = labels;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filterType = filterType;
        this.ids = ids;
        this.filterKey = filterKey;
    }

    private void updateItemStyle(boolean enabled, View row) {
        // The row must have been built by getView, because the holder comes from its tag.
        CategoryViewHolder holder = (CategoryViewHolder)row.getTag();

        holder.nameView.setTextColor(context.getResources().getColor(enabled ? R.color.alamesa_enabled : R.color.alamesa_disabled));

        if (enabled) {
            holder.selectedIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filter_category_item_selected));
            // The icon is tinted to match the text colour, with a separate colour for the
            // unselected state.
            holder.selectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.alamesa_enabled));
        }
        else {
            holder.selectedIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filter_category_item_not_selected));
            holder.selectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.alamesa_filter_disabled));
        }
    }

    public void selectAll() {
        // Both bulk changes update the shared state first and then notify, so every visible row
        // repaints through getView.
        RestaurantDatabase.filters.refill(filterType, filterKey);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        RestaurantDatabase.filters.clearType(filterType, filterKey);
        notifyDataSetChanged();
    }

    /**
     * Flips one id in the filters and restyles only the row passed in, without
     * notifyDataSetChanged. The row must be the view currently showing this position.
     */
    public void toggleItem(int position, View row) {
        // position must be a valid index into the current ids.
        int id = ids[position];
        boolean enabled = RestaurantDatabase.filters.containsId(filterType, id);

        if (!enabled) {
            RestaurantDatabase.filters.addId(filterType, id, filterKey);
        }
        else {
            RestaurantDatabase.filters.removeId(filterType, id, filterKey);
        }

        // Styled with the state after the toggle. getView reads the same filters entry, so
        // later rebinds agree with it.
        updateItemStyle(!enabled, row);
    }

    public void updateData(HashMap<Integer, String> labels, Integer[] ids) {
        this.ids = ids;
        // Both arrays are replaced together, so every id should have a label or its row shows null
        // text.
        this.labels = labels;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public Object getItem(int position) {
        return labels.get(ids[position]);
    }

    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Only new rows are inflated. Recycled rows reuse the holder stored in their tag.
        if (row == null) {
            row = inflater.inflate(R.layout.filter_category_listview_item, parent, false);

            CategoryViewHolder holders = new CategoryViewHolder();
            holders.nameView = (TextView)row.findViewById(R.id.filter_category_name);
            holders.selectedIcon = (ImageView)row.findViewById(R.id.filter_category_item_selected);

            row.setTag(holders);
        }

        CategoryViewHolder holder = (CategoryViewHolder)row.getTag();
        String name = (String)getItem(position);

        holder.nameView.setText(name);
        // Style is reapplied on every bind, because a recycled row still carries the previous
        // position's style.
        updateItemStyle(RestaurantDatabase.filters.containsId(filterType, ids[position]), row);

        return row;
    }
}
