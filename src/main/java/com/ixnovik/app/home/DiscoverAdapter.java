/*
 * Shows restaurants from a cursor in a random order, with campaign banners placed among them. When
 * the restaurant count is odd, one filler cell completes the last row. buildCampaignPositions
 * decides which adapter positions hold banners. getItemViewType and adjustPosition turn an adapter
 * position into a banner index or a restaurant index, and resolveDataIndex maps a restaurant index
 * to a shuffled cursor row. Images load through Picasso from "alm" URIs, and each successful load
 * and each click is logged to analytics. setData swaps the cursor and campaigns and rebuilds the
 * shuffle and the banner positions.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.RestaurantActivity;
import com.ixnovik.app.activities.abstracts.DBActivity;
import com.ixnovik.app.database.Campaign;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;

public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {
    private Cursor cursor;
    /**
     * Adapter positions that hold banners, in ascending order. The i-th entry shows
     * campaigns.get(i).
     */
    private List<Integer> campaignPositions;
    private FirebaseAnalytics analytics;
    /**
     * shuffledIndices.get(k) is the cursor row shown as the k-th restaurant.
     */
    private List<Integer> shuffledIndices;
    private List<Campaign> campaigns;

    public abstract static class DiscoverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        /**
         * Holds the R.integer resource id for the holder's kind. onBindViewHolder switches on this
         * value.
         */
        public int viewType;
        /**
         * Stays -1 until the holder is bound. Click handlers read whatever the last bind stored
         * here.
         */
        public int itemId = -1;

        public DiscoverViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CampaignViewHolder extends DiscoverViewHolder {
        public String title = "";
        public String subtitle = "";
        public int campaignId = -1;

        public CampaignViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.campaign_image);
            viewType = R.integer.campaign_type;
        }

        @Override
        public void onClick(View v) {

        }
    }

    public static class ExtraViewHolder extends DiscoverViewHolder {
        public ExtraViewHolder(View itemView) {
            super(itemView);
            viewType = R.integer.extra_type;
        }

        @Override
        public void onClick(View v) {

        }
    }

    public static class RestaurantViewHolder extends DiscoverViewHolder {
        public TextView nameView;
        public TextView cuisineView;

        public RestaurantViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.discover_name_text);
            cuisineView = (TextView)itemView.findViewById(R.id.discover_cousine);
            imageView = (ImageView)itemView.findViewById(R.id.discover_image);
            viewType = R.integer.restaurant_type;
        }

        @Override
        public void onClick(View v) {

        }

    }

    private int imageHeight;
    private int screenWidth;
    private Context context;

    public DiscoverAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        shuffleIndices(cursor);
        // campaigns is still null here, so this only yields an empty position list until setData
        // supplies campaigns.
        buildCampaignPositions();

        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.discover_image_height);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.context = context;
        // The context must be a DBActivity, or this cast throws.
        this.analytics = ((DBActivity)context).getAnalytics();
    }

    // A campaign banner follows every four restaurants; leftover campaigns go after the last row
    private void buildCampaignPositions() {
        campaignPositions = new ArrayList<>();

        if (campaigns != null ) {
            // Example with 10 restaurants and 3 campaigns: firstHalf is 2, lastRow is 2 and
            // secondHalf is 2. The first loop adds positions 4 and 9. The leftover banner goes to
            // 9 + 2 + 1 = 12, so the grid runs 0-3 restaurants, 4 banner, 5-8 restaurants, 9
            // banner, 10-11 restaurants and 12 banner.
            int firstHalf = cursor != null ? cursor.getCount() / 4  : 0;
            int lastRow = cursor != null ? cursor.getCount() % 4 : 0;
            // The size of the last row is rounded up to even so it includes the filler cell. With
            // 7 restaurants and 2 campaigns this gives 3 + 1 = 4, so the banners land at 4 and 9,
            // with the filler at 8.
            int secondHalf = lastRow + lastRow % 2;

            for (int i = 1 ; i <= Math.min(firstHalf, campaigns.size()) ; i++) {
                campaignPositions.add(i * 5 - 1);
            }

            if (campaigns.size() > firstHalf) {
                // With no restaurants, last is -1 and secondHalf is 0, so the banners take
                // positions 0, 1, 2 and so on, matching their list indices.
                int last = campaignPositions.size() > 0 ? campaignPositions.get(campaignPositions.size() - 1) : -1;

                for (int i = 1 ; i <= campaigns.size() - firstHalf; i++) {
                    campaignPositions.add(last + secondHalf + i);
                }
            }
        }
    }

    private void shuffleIndices(Cursor cursor) {
        // A null cursor keeps the previous order. Any other cursor gets a new random order on
        // every call.
        if (cursor != null) {
            shuffledIndices = new ArrayList<>();

            for (int i = 0 ; i < cursor.getCount() ; i++) {
                shuffledIndices.add(i);
            }

            Collections.shuffle(shuffledIndices);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(resolveDataIndex(position));
    }

    @Override
    public int getItemViewType(int pos) {
        // The returned types are resource ids and serve only as distinct keys. When the restaurant
        // count is even, every non-banner position is a restaurant.
        int res = -1;

        if (campaignPositions.indexOf(pos) > -1) {
            res = R.integer.campaign_type;
        }
        else {
            if (cursor.getCount() % 2 == 0) {
                res = R.integer.restaurant_type;
            }
            else {
                // An odd restaurant count leaves one filler cell to complete the last row
                if (pos == campaignPositions.size() + cursor.getCount()) {
                    res = R.integer.extra_type;
                }
                else {
                    int idx = 0;

                    // idx counts the banners before pos, so pos - idx is the restaurant index.
                    // Once that index reaches the count, the cell is the filler, as at position 8
                    // in the 7-restaurant, 2-campaign case.
                    while (idx < campaignPositions.size() && campaignPositions.get(idx) < pos) {
                        idx++;
                    }

                    res = cursor.getCount() <= (pos - idx) ? R.integer.extra_type : R.integer.restaurant_type;
                }
            }
        }

        return res;
    }

    private int adjustPosition(int position, int itemViewType) {
        int adjusted = 0;

        if (itemViewType == R.integer.campaign_type) {
            // Banner positions ascend, so the index of a banner's position is its index in
            // campaigns.
            adjusted = campaignPositions.indexOf(position);
        }
        else if (itemViewType == R.integer.restaurant_type) {
            int idx = 0;

            while (idx < campaignPositions.size() && campaignPositions.get(idx) < position) {
                idx++;
            }

            // Each earlier banner shifts later restaurants by one. Position 10 in the
            // 10-restaurant, 3-campaign grid has banners 4 and 9 before it, giving restaurant 8.
            adjusted = position - idx;
        }

        return adjusted;
    }

    private int resolveDataIndex(int viewPos) {
        int dataPos = viewPos;

        try {
            // If there is no shuffled list or the index is out of range, the exception is
            // swallowed and the index is returned unchanged.
            dataPos = shuffledIndices.get(viewPos);
        } catch (Exception e) {

        }

        return dataPos;
    }

    /**
     * data.first is the cursor and data.second the campaigns; null data is ignored. The shuffle and
     * banner positions depend on the new count, so both are rebuilt before the notify.
     */
    public void setData(Pair<Cursor, List<Campaign>> data) {
        if (data != null) {
            cursor = data.first;
            campaigns = data.second;

            shuffleIndices(cursor);
            buildCampaignPositions();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(DiscoverViewHolder viewHolder, int position) {
        Picasso picasso = Picasso.get();

        // This switches on the type stored in the holder rather than asking getItemViewType again.
        switch (viewHolder.viewType) {
            case R.integer.restaurant_type:
                // Without campaigns, adapter positions already equal restaurant indices.
                if (campaigns != null && campaigns.size() != 0) {
                    position = adjustPosition(position, viewHolder.viewType);
                }

                final RestaurantViewHolder  rvh = (RestaurantViewHolder)viewHolder;

                cursor.moveToPosition(resolveDataIndex(position));

                rvh.itemId = cursor.getInt(cursor.getColumnIndex("_id"));

                String name =  cursor.getString(cursor.getColumnIndex("name"));
                HashMap<Integer, String> cuisines = LookupTables.cuisines;
                // The cuisine name comes from the in-memory lookup table. An id missing from that
                // table yields null text.
                String cuisine = cuisines.get(cursor.getInt(cursor.getColumnIndex("cuisine_id")));

                rvh.nameView.setText(name);
                rvh.cuisineView.setText(cuisine);

                RelativeLayout container = (RelativeLayout)rvh.imageView.getParent();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

                // An even restaurant index counts as the left column. The outer edge gets the full
                // 3dp margin and the inner edge half of it, so two neighbouring cells together
                // leave a 3dp gap.
                boolean isLeftColumn = position % 2 == 0;

                int margin = AppUtils.dpToPx(3, context);
                lp.setMargins(isLeftColumn ? margin : margin / 2, 0, isLeftColumn ? margin / 2 : margin, 0);

                // The promoted image is keyed by the restaurant id and sized to half the screen
                // width. onlyScaleDown keeps smaller images from being enlarged.
                RequestCreator rc = picasso.load(String.format("%s://%s/%s", "alm",
                        "promoted", rvh.itemId));

                rc.placeholder(R.drawable.discover_bg);
                rc.resize(screenWidth / 2, imageHeight);
                rc.centerCrop();
                rc.onlyScaleDown();

                // A "show" event is logged only after the image loads, using the itemId the holder
                // holds at that moment.
                rc.into(rvh.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Bundle bundle = new Bundle();

                        bundle.putInt("promo_id", rvh.itemId);
                        bundle.putString("action", "show");

                        if (analytics != null) {
                            analytics.logEvent("promo", bundle);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                break;

            case R.integer.campaign_type:
                final CampaignViewHolder  cvh = (CampaignViewHolder)viewHolder;
                int pos = position;

                // With no restaurants, banner positions equal campaign indices, as in
                // buildCampaignPositions, so no adjustment is needed.
                if (cursor != null && cursor.getCount() != 0)
                    pos = adjustPosition(position, viewHolder.viewType);

                Campaign c = campaigns.get(pos);

                cvh.itemId = c.getBannerId();
                cvh.title = c.getType();
                cvh.subtitle = c.getValue();
                cvh.campaignId = c.getCampaignId();

                // Banners are keyed by banner id and span the full screen width.
                rc = picasso.load(String.format("%s://%s/%s", "alm",
                        "campaign", cvh.itemId));

                rc.placeholder(R.drawable.discover_bg);
                rc.resize(screenWidth, imageHeight);
                rc.centerCrop();
                rc.onlyScaleDown();


                rc.into(cvh.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Bundle bundle = new Bundle();

                        bundle.putInt("banner_id", cvh.itemId);
                        bundle.putInt("campaign_id", cvh.campaignId);
                        bundle.putString("screen", "discover");
                        bundle.putString("action", "show");

                        if (analytics != null) {
                            analytics.logEvent("adv_campaign", bundle);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                break;

            case R.integer.extra_type:
            // Filler cells have nothing to bind, since their layout is static.
            default:
                break;
        }

    }

    @Override
    public DiscoverViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        DiscoverViewHolder viewHolder = null;

        switch (viewType) {
            case R.integer.restaurant_type:
                View restaurantView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_discover_listview_item, viewGroup, false);

                // Each holder kind is an anonymous subclass whose onClick captures viewGroup for
                // its context and analytics for logging. The holder itself is set as the item
                // view's click listener.
                viewHolder = new RestaurantViewHolder(restaurantView) {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("promo_id", this.itemId);
                        bundle.putString("action", "click");

                        if (analytics != null) {
                            analytics.logEvent("promo", bundle);
                        }

                        Context context = viewGroup.getContext();
                        Intent intent = new Intent(context, RestaurantActivity.class);

                        // This passes the id stored by the last bind, so a click reflects the row
                        // currently shown.
                        intent.putExtra("restaurantId", this.itemId);
                        context.startActivity(intent);
                    }
                };

                restaurantView.setOnClickListener(viewHolder);
                break;

            case R.integer.campaign_type:
                View campaignView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_campaign_listview_item, viewGroup, false);

                viewHolder = new CampaignViewHolder(campaignView) {
                    @Override
                    public void onClick(View v) {
                        Context context = viewGroup.getContext();
                        Resources r = context.getResources();
                        Bundle bundle = new Bundle();

                        bundle.putInt("banner_id", this.itemId);
                        bundle.putInt("campaign_id", this.campaignId);
                        bundle.putString("screen", "discover");
                        bundle.putString("action", "click");

                        if (analytics != null) {
                            analytics.logEvent("adv_campaign", bundle);
                        }

                        // The campaign's type and value, stored at bind time as title and
                        // subtitle, decide what openByType opens.
                        AppUtils.openByType(context, r, this.title, this.subtitle, "show_tip_broadcast_home");
                    }
                };

                campaignView.setOnClickListener(viewHolder);
                break;

            case R.integer.extra_type:
            default:
                View extraView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_extra_listview_item, viewGroup, false);

                viewHolder = new ExtraViewHolder(extraView) {
                    @Override
                    public void onClick(View v) {
                        Context context = viewGroup.getContext();
                        Resources r = context.getResources();

                        // This opens a chooser of mail apps with a preset subject. ACTION_SENDTO
                        // with a mailto URI limits the choices to email handlers.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "services@dining-guide.example", null));

                        intent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.email_subscribe_subject));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(intent, r.getString(R.string.moreinformation_mail_intent_title)));

                    }
                };

                extraView.setOnClickListener(viewHolder);
                break;
        }

        return  viewHolder;
    }


    @Override
    public int getItemCount() {
        // An odd count adds one filler cell, so 7 restaurants give 8 cells before banners are
        // added.
        int itemCount = cursor != null ? cursor.getCount() + cursor.getCount() % 2 : 0;

        return campaigns != null ? itemCount + campaigns.size()  : itemCount;
    }
}
