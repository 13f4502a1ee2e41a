/*
 * Binds restaurant rows from a database cursor into a RecyclerView, in one of two modes set by
 * whether a HomeActivity is passed. Home rows offer a call button, while other rows offer a delete
 * button that reports to the MyPlacesFragment listener. Each row sits in a swipe layout that
 * reveals those buttons; the adapter tracks the row left open and closes it when another one
 * opens. A gesture detector fed with each layout's touch events turns a confirmed single tap into
 * opening the restaurant screen, and bindViewHolder fills the text, highlights current search
 * terms, loads the logo and tints feature icons from per-restaurant database flags.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.activities.RestaurantActivity;
import com.ixnovik.app.custom.CursorRecyclerAdapter;
import com.ixnovik.app.custom.TapSwipeLayout;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.fragments.MyPlacesFragment;
import com.ixnovik.app.util.AppUtils;
import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;

import net.sqlcipher.Cursor;

public class PlacesAdapter extends CursorRecyclerAdapter<PlacesAdapter.PlaceViewHolder>
{
    /**
     * The swipe layout currently open, or null; it is shared by all rows so that a row starting to
     * open can close the previous one.
     */
    SwipeLayout openSwipeLayout = null;
    Context context;
    HomeActivity activity;
    /**
     * Called when a delete button is tapped in non-home mode.
     */
    MyPlacesFragment listener;
    Boolean isHome;

    /**
     * Marks only the first case-insensitive occurrence of each search term in the text; for
     * example, the term "roma" on "Pizza Roma" spans characters 6 to 10. Terms that do not occur
     * add nothing.
     */
    private Spannable highlight(String text, String[] query_terms)
    {
        Spannable highlighted = Spannable.Factory.getInstance().newSpannable(text);
        for(int i = 0; i < query_terms.length; i++)
        {
            int start = text.toLowerCase(Locale.US).indexOf(query_terms[i].toLowerCase(Locale.US));
            if (start < 0)
            {
                // not found, nothing to do
            }
            else
            {
                // highlight the first appearance, ignoring case
                highlighted.setSpan(new BackgroundColorSpan(Color.argb(40, 217, 91, 67)), start, start + query_terms[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return highlighted;
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * placeId and phones hold -1 and "" until bound, and the click handlers read them later.
         */
        public int          placeId;
        public String       phones;
        public ImageView    logoView;
        public TextView     nameView;
        public TextView     foodTypeView;
        public TextView     addressView;
        public View         featureList;
        public View         outOfServiceView;
        public LinearLayout callButton;
        public LinearLayout deleteButton;
        public LinearLayout bookButton;
        public TapSwipeLayout swipeLayout;
        public ImageView    callLogo;
        public TextView     callText;
        public ImageView    galleryIcon;
        public ImageView    menuIcon;
        public ImageView    offerIcon;

        public PlaceViewHolder(View view)
        {
            super(view);

            logoView         = (ImageView) view.findViewById(R.id.logo_imageview);
            nameView         = (TextView) view.findViewById(R.id.name_textview);
            foodTypeView     = (TextView) view.findViewById(R.id.foodtype_textview);
            addressView      = (TextView) view.findViewById(R.id.adress_textview);
            outOfServiceView = view.findViewById(R.id.outofservice_imageview);

            callButton    = (LinearLayout) view.findViewById(R.id.places_call_button);
            deleteButton  = (LinearLayout) view.findViewById(R.id.places_delete_button);
            bookButton    = (LinearLayout) view.findViewById(R.id.places_book_button);
            swipeLayout   = (TapSwipeLayout) view.findViewById(R.id.places_swipelayout);

            callLogo = (ImageView) callButton.findViewById(R.id.call_logo);
            callText = (TextView)  callButton.findViewById(R.id.call_textview);

            featureList = view.findViewById(R.id.feature_list);
            galleryIcon = (ImageView) featureList.findViewById(R.id.feature_gallery);
            menuIcon    = (ImageView) featureList.findViewById(R.id.feature_menu);
            offerIcon   = (ImageView) featureList.findViewById(R.id.feature_offer);

            placeId = -1;
            phones = "";

            // The book button starts hidden, and nothing in this adapter makes it visible.
            bookButton.setVisibility(View.GONE);
        }

        /**
         * Does nothing here; onCreateViewHolder supplies a dialing or a removing override,
         * depending on the mode.
         */
        @Override
        public void onClick(View view)
        {
        }
    }

    /**
     * Hands each touch event of a row's swipe layout to a gesture detector; gestureDetector must
     * be set before events arrive, and onCreateViewHolder sets it right after creating the
     * listener.
     */
    public class PlacesTouchListener implements TapSwipeLayout.TouchEventListener
    {
        GestureDetectorCompat gestureDetector;

        @Override
        public void onTouchEvent(MotionEvent event)
        {
            gestureDetector.onTouchEvent(event);
        }
    }

    public PlacesAdapter(Context context, Cursor cursor, HomeActivity activity, MyPlacesFragment listener)
    {
        super(context, cursor);
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        // Only a non-null activity gives the home mode; selectedPhone and dialing in
        // onCreateViewHolder rely on it being set.
        isHome = activity != null;
    }

    private void setIconTint(ImageView icon, boolean enabled)
    {
        icon.setColorFilter(ContextCompat.getColor(context, enabled ? R.color.alamesa_icon_enabled : R.color.alamesa_icon_disabled));
    }

    @Override
    public void bindViewHolder(PlaceViewHolder holder, Cursor cursor)
    {
        Picasso picasso =  Picasso.get();
        holder.placeId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.phones  = cursor.getString(cursor.getColumnIndex("phones"));

        String name           = cursor.getString(cursor.getColumnIndex("name")).trim();
        // Cuisine names come from a database query run for each bound row, keyed by the place id.
        String foodTypes      = RestaurantDatabase.getCuisineNames(holder.placeId);
        String address        = cursor.getString(cursor.getColumnIndex("address"));
        int    county         = cursor.getInt(cursor.getColumnIndex("county"));
        // A place is out of service only when its "oof" column equals 1; any other value counts as
        // in service.
        boolean isOutOfService = cursor.getInt(cursor.getColumnIndex("oof")) == 1;

        int    textSearch_col = cursor.getColumnIndex("textsearch");
        // The textsearch column may be missing from the cursor. getColumnIndex then returns -1 and
        // so does the key, which falls to the default case and highlights all three fields.
        int    textSearch_key = textSearch_col >= 0 ? cursor.getInt(textSearch_col) : -1;

        // A recycled row may still be swiped open from its previous item, so it is closed first,
        // without animation.
        holder.swipeLayout.close(false);

        String[] queryTerms = RestaurantDatabase.filters.getSearchTerms();
        String   countyName = LookupTables.counties.get(county);
        // The county name is appended before highlighting, so search terms can match it too.
        address = address + ", " + countyName;

        holder.nameView.setText(name);
        holder.foodTypeView.setText(foodTypes);
        holder.addressView.setText(address);

        // With no search terms, the plain text set above stays.
        if (queryTerms != null)
        {
            // paint parts matching search words
            switch(textSearch_key)
            {
                // Key 1 highlights only the name, 2 the cuisines and the address, and 3 and 4 the
                // address alone; any other key highlights all three.
                case 1:
                    holder.nameView.setText(highlight(name, queryTerms));
                    break;

                case 2:
                    holder.foodTypeView.setText(highlight(foodTypes, queryTerms));
                    holder.addressView.setText(highlight(address, queryTerms));
                    break;

                case 3:
                case 4:
                    holder.addressView.setText(highlight(address, queryTerms));
                    break;

                default:
                    holder.nameView.setText(highlight(name, queryTerms));
                    holder.foodTypeView.setText(highlight(foodTypes, queryTerms));
                    holder.addressView.setText(highlight(address, queryTerms));
            }
        }

        RequestCreator requestCreator = picasso.load(String.format("%s://%s/%s", "alm", "restaurant", holder.placeId));
        requestCreator.placeholder(R.drawable.discover_bg);
        requestCreator.into(holder.logoView);

        holder.outOfServiceView.setVisibility(isOutOfService ? View.VISIBLE : View.GONE);

        // For a place without phones, the call button takes a different background colour and
        // hides its label, and the dialing handler returns early.
        if (holder.phones.isEmpty())
        {
            holder.callButton.setBackgroundColor(context.getResources().getColor(R.color.alamesa_filter_lines));
            holder.callText.setVisibility(View.GONE);
        }
        else
        {
            holder.callButton.setBackgroundColor(context.getResources().getColor(R.color.alamesa_enabled));
            holder.callLogo.setImageResource(R.drawable.button_icon_call);
            holder.callText.setVisibility(View.VISIBLE);
        }

        // feature icons are shown only for places in service
        isOutOfService = !isOutOfService;
        holder.featureList.setVisibility(isOutOfService ? View.VISIBLE : View.GONE);
        if (isOutOfService)
        {
            // The flags are read in the order gallery, menu, offer, so the array needs at least
            // three entries.
            boolean[] features = RestaurantDatabase.getRestaurantFlags(holder.placeId);

            setIconTint(holder.galleryIcon, features[0]);
            setIconTint(holder.menuIcon, features[1]);
            setIconTint(holder.offerIcon, features[2]);
        }
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_places_listview_item, parent, false);
        final PlaceViewHolder viewHolder;

        if (isHome)
        {
            viewHolder = new PlaceViewHolder(v) {
                @Override
                public void onClick(View view)
                {
                    if (phones.isEmpty())
                        return;

                    // The first parsed number is stored on the activity before dialing; parsing is
                    // given the placeId as well.
                    String phone = RestaurantDatabase.parsePhones(phones, placeId)[0];
                    activity.selectedPhone = phone;
                    AppUtils.dial(activity, phone);
                }
            };

            // In home mode only the call button listens, and the holder itself is the listener.
            viewHolder.callButton.setOnClickListener(viewHolder);
        }
        else
        {
            viewHolder = new PlaceViewHolder(v) {
                @Override
                public void onClick(View view)
                {
                    // getAdapterPosition gives the row's current position, so the listener gets
                    // the right index even after earlier rows have moved.
                    listener.removePlace(placeId, getAdapterPosition());
                }
            };

            viewHolder.deleteButton.setOnClickListener(viewHolder);
        }

        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
        {
            @Override
            public void onClose(SwipeLayout layout) {
                // The record is cleared only when the row closing is the tracked one, so closing
                // any other row leaves it in place.
                if (layout.equals(openSwipeLayout))
                    openSwipeLayout = null;
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // do nothing
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Starting to open a row closes a different row that is open, with animation.
                if (openSwipeLayout != null && !openSwipeLayout.equals(layout))
                    openSwipeLayout.close(true);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                // do nothing
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                if (openSwipeLayout != null && !openSwipeLayout.equals(layout))
                    openSwipeLayout.close(true);
                // The check is repeated on full open, and then this row becomes the tracked one.
                openSwipeLayout = layout;

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                // do nothing
            }
        });

        final Context viewContext = parent.getContext();
        GestureDetectorCompat gestureDetector =
        new GestureDetectorCompat(viewContext, new GestureDetector.SimpleOnGestureListener() {
            // Fixed to this holder; placeId is read at tap time, so a tap opens whatever place the
            // holder is bound to at that moment.
            PlaceViewHolder target = viewHolder;

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Intent intent = new Intent(viewContext, RestaurantActivity.class);
                intent.putExtra("restaurantId", target.placeId);
                viewContext.startActivity(intent);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        PlacesTouchListener touchListener = new PlacesTouchListener();
        touchListener.gestureDetector = gestureDetector;
        viewHolder.swipeLayout.setOnTouchEventListener(touchListener);
        // Each holder shows only its own mode's button: call in home mode, delete otherwise.
        viewHolder.deleteButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
        viewHolder.callButton.setVisibility(isHome ? View.VISIBLE : View.GONE);

        return viewHolder;
    }

}
