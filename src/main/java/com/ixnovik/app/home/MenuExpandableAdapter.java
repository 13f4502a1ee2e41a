/*
 * Feeds an expandable list of menu sections. The group headers are the keys of the map passed in,
 * in its iteration order, and each child is a two-string array holding a price and a food name.
 * getChildView and getGroupView inflate a row or reuse one, fill its text, and switch the divider,
 * shadow and expand-icon views by where the row sits. Prices go through formatPrice, which shows
 * them with two decimals or hides them.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovik.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MenuExpandableAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private List<String> groups;
    /**
     * Maps each group name to its rows; every String[] is read with the price at 0 and the name at
     * 1.
     */
    private HashMap<String, List<String[]>> children;

    /**
     * Returns "" for any string containing a minus sign or equal to exactly "0", so such items
     * show no price. Otherwise it pads to two decimals: "12" becomes "12.00", "12." becomes
     * "12.00" and "12.5" becomes "12.50", while "12.345" is returned unchanged.
     */
    private String formatPrice(String priceStr)
    {
        if (priceStr.contains("-") || priceStr.equals("0"))
            return "";
         if (!priceStr.contains("."))
            return priceStr + ".00";
        // keep a trailing empty part so that "12." has zero decimals
        int decimals = priceStr.split("\\.", -1)[1].length();
        if (decimals == 0)
            return priceStr + "00";
        else if (decimals == 1)
            return priceStr + "0";

        return priceStr;
    }

    public MenuExpandableAdapter(Context context, LinkedHashMap<String, List<String[]>> hashmap)
    {
        this.context = context;
        this.groups = new ArrayList<String>();
        this.children = hashmap;

        // The group list is filled once from the map's keys, so a LinkedHashMap keeps the caller's
        // section order; keys added to the map later do not appear as groups.
        for (String group: hashmap.keySet())
            groups.add(group);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // A position goes from group index to group name, then from that name to the row list.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String[] pair = (String[]) getChild(groupPosition, childPosition);
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_listview_item, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.menu_food_textview);
        TextView itemPrice = (TextView) convertView.findViewById(R.id.menu_food_price_textview);
        itemPrice.setText(formatPrice(pair[0]));
        item.setText(pair[1]);

        // On the last row the bottom line is made INVISIBLE rather than GONE, which keeps its
        // space in the layout.
        boolean lastChild = getChildrenCount(groupPosition) - 1 == childPosition;
        int visibility = lastChild ? View.INVISIBLE : View.VISIBLE;
        convertView.findViewById(R.id.menu_item_bottomline).setVisibility(visibility);

        boolean firstChild = childPosition == 0;
        visibility = firstChild ? View.VISIBLE : View.GONE;
        // Both visibilities are set on every bind because a reused convertView may still carry the
        // values from another position.
        convertView.findViewById(R.id.menu_item_upper_shadow).setVisibility(visibility);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_listview_header, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.menu_header_textview);
        lblListHeader.setText(headerTitle);

        boolean first = groupPosition == 0;
        int visibility = first ? View.GONE : View.VISIBLE;
        // The first header hides its top line; as with children, the value is reset on every bind
        // because headers are reused.
        convertView.findViewById(R.id.menu_header_topline).setVisibility(visibility);

        ImageView expandIcon = (ImageView) convertView.findViewById(R.id.menu_header_expanded_icon);
        expandIcon.setImageResource(isExpanded ? R.drawable.menu_group_expanded : R.drawable.menu_group_collapsed);
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they do not stay with an item when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
