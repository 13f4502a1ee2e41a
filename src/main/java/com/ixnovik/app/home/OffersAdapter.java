/*
 * Binds offer rows from a database cursor into a RecyclerView, with the row layout chosen by the
 * list type given at construction. bindViewHolder fills the names, the text and a price split into
 * whole and cents parts. It then peeks at the neighbouring cursor rows to decide whether this row
 * starts a new restaurant group and whether a divider follows it. Only in home mode does tapping a
 * row open the offers screen for that restaurant in preview mode.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.OffersActivity;
import com.ixnovik.app.custom.CursorRecyclerAdapter;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.fragments.OffersFragment;

import java.util.Locale;

import net.sqlcipher.Cursor;

public class OffersAdapter extends CursorRecyclerAdapter<OffersAdapter.OfferViewHolder>
{
    /**
     * Decides both the text shown in the restaurant slot and whether rows react to taps.
     */
    OffersFragment.OffersType listType;

    public OffersAdapter(Context context, Cursor cursor, OffersFragment.OffersType type)
    {
        super(context, cursor);
        listType = type;
    }

    @Override
    public void bindViewHolder(OfferViewHolder holder, Cursor cursor)
    {
        // The id column index is kept because it is read again on the neighbouring rows below.
        int idColumn = cursor.getColumnIndex("_id");
        holder.restaurantId = cursor.getInt(idColumn);
        String restaurantName = cursor.getString(cursor.getColumnIndex("name"));
        String offerName = cursor.getString(cursor.getColumnIndex("title"));
        String offerDetail = cursor.getString(cursor.getColumnIndex("body"));
        Float price = cursor.getFloat(cursor.getColumnIndex("price"));
        String priceStr = null;
        // The whole part is truncated, so 12.5 gives "12". A price of zero or below leaves both
        // parts null, and both then show as empty text.
        if (price > 0)
            priceStr = Integer.toString(price.intValue());

        String centsStr = null;
        // Cents are the hundredths left after the whole part, rounded so that a float just below
        // them (0.53 is 52.999996 hundredths) still shows "53"; e.g. 12.5 gives "50", and "%02d"
        // pads 5 cents to "05".
        if (price > 0)
            centsStr = String.format(Locale.US, "%02d", Math.round(price * 100) % 100);

        holder.nameView.setText(offerName);
        holder.detailView.setText(offerDetail);

        switch (listType)
        {
            case Home:
                // Home rows show the restaurant name, plus its address with the county name looked
                // up from its numeric key, and cap the detail at three lines ending in an
                // ellipsis.
                holder.restaurantView.setText(restaurantName.toUpperCase());
                holder.detailView.setMaxLines(3);
                holder.detailView.setEllipsize(TextUtils.TruncateAt.END);
                holder.addressView.setVisibility(View.VISIBLE);
                int county_key = cursor.getInt(cursor.getColumnIndex("county"));
                String county_value = LookupTables.counties.get(county_key);
                String address_value = cursor.getString(cursor.getColumnIndex("address")) + ", " + county_value;
                holder.addressView.setText(address_value);
                break;
            case Restaturant:
                // This type shows a fixed string resource in the restaurant slot and no address.
                holder.restaurantView.setText(R.string.offers_top_message);
                holder.addressView.setVisibility(View.GONE);
                break;
            case Preview:
                holder.restaurantView.setText(restaurantName.toUpperCase());
                holder.addressView.setVisibility(View.GONE);
                break;
        }

        holder.priceView.setText(priceStr == null ? "" : priceStr);
        holder.centsView.setText(centsStr == null ? "" : "." + centsStr);
        // the header is shown only for the first offer of each restaurant
        int headerVisibility = View.VISIBLE;
        if (!cursor.isFirst())
        {
            // Peeking moves the cursor itself, so it is stepped back to leave it on the row being
            // bound. With ids 5, 5, 7 the headers come out visible, gone, visible.
            cursor.moveToPrevious();
            int id = cursor.getInt(idColumn);
            if (id == holder.restaurantId)
                headerVisibility = View.GONE;
            cursor.moveToNext();
        }
        holder.headerView.setVisibility(headerVisibility);
        // the bottom line is shown only when the next offer belongs to the same restaurant
        int visibility = View.GONE;
        if (!cursor.isLast())
        {
            // The same peek in the other direction: with ids 5, 5, 7 the bottom lines come out
            // visible, gone, gone, since the last row has no next row.
            cursor.moveToNext();
            int id = cursor.getInt(idColumn);
            if (id != holder.restaurantId)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            cursor.moveToPrevious();
        }
        holder.bottomLine.findViewById(R.id.offer_item_bottomline).setVisibility(visibility);
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_offers_listview_item, parent, false);
        OfferViewHolder holder = new OfferViewHolder(v) {
            @Override
            public void onClick(View v) {
                Context context = parent.getContext();
                Intent intent = new Intent(context, OffersActivity.class);
                // restaurantId is read when the tap happens, so it is the id of whatever row the
                // holder is bound to at that moment.
                intent.putExtra("restaurantId", restaurantId);
                intent.putExtra("type", OffersFragment.OffersType.Preview.name());
                context.startActivity(intent);
            }
        };

        // Rows of the other list types get no click listener and so ignore taps.
        if (listType == OffersFragment.OffersType.Home)
            v.setOnClickListener(holder);

        return holder;
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView  nameView;
        public TextView  detailView;
        public TextView  restaurantView;
        public TextView  addressView;
        public TextView  priceView;
        public TextView  centsView;
        public View      headerView;
        public View      bottomLine;
        /**
         * Holds -1 until the first bind sets it.
         */
        public int       restaurantId;

        public OfferViewHolder(View view)
        {
            super(view);

            nameView       = view.findViewById(R.id.offer_name_textview);
            detailView     = view.findViewById(R.id.offer_detail_textview);
            restaurantView = view.findViewById(R.id.offer_restaurant_textview);
            addressView    = view.findViewById(R.id.offer_title_restaurant_address);
            priceView      = view.findViewById(R.id.offer_price_textview);
            centsView      = view.findViewById(R.id.offer_cents_textview);
            headerView     = view.findViewById(R.id.offer_item_header);
            bottomLine     = view.findViewById(R.id.offer_item_bottomline);

            restaurantId   = -1;
        }

        /**
         * Does nothing here; onCreateViewHolder overrides it for home rows.
         */
        @Override
        public void onClick(View view)
        {
        }
    }
}
