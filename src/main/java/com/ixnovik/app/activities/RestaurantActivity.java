/*
 * Shows one restaurant's profile for the restaurantId extra. onCreate loads the Restaurant, builds
 * a photo pager or a blurred logo header, a random campaign banner, option rows, ratings and
 * notes, then calls bindRestaurant, setupPopupListeners and setupCallPopup. When the observer set
 * up in registerObservers reports a change, reloadRestaurant loads the data again and calls
 * bindRestaurant. The restaurantLists PreferencesStore holds the favorite, visited and planned id
 * lists under their list names and the notes under the restaurant id. animateCard slides the save
 * and call popups in and out, and the back button closes them first.
 */
package com.ixnovik.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.GalleryViewPager;
import com.ixnovik.app.custom.ObservableScrollView;
import com.ixnovik.app.custom.SpannableButton;
import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.Campaign;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.PreferencesStore;
import com.ixnovik.app.database.Restaurant;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.UserCommentsDB;
import com.ixnovik.app.fragments.OffersFragment;
import com.ixnovik.app.home.PhotoPagerAdapter;
import com.ixnovik.app.update.PathChangeObserver;
import com.ixnovik.app.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import bolts.Task;
import jp.wasabeef.picasso.transformations.BlurTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RestaurantActivity extends AlamesaActivity {

    /**
     * A gallery page that consumes every touch and feeds it to a GestureDetector. Only a confirmed
     * single tap becomes performClick, which opens GalleryActivity with the restaurant id and this
     * page's picture index.
     */
    static class GalleryImageView extends AppCompatImageView {
        int restaurantId;
        int pictureId;

        GestureDetector gestureDetector;

        public GalleryImageView(Context context, int restaurantId, int pictureId) {
            super(context);

            setScaleType(ScaleType.CENTER_CROP);

            // Returning true from handleTouch consumes each event, so taps reach the click logic
            // only through the gesture detector.
            setOnTouchListener((view, event) -> handleTouch(view, event));

            this.restaurantId = restaurantId;
            this.pictureId = pictureId;

            // onSingleTapConfirmed fires only after the detector has ruled out a double tap, so a
            // double tap does not open the gallery.
            gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    performClick();
                    return super.onSingleTapConfirmed(e);
                }
            });
        }

        private boolean handleTouch(View view, MotionEvent e) {
            gestureDetector.onTouchEvent(e);

            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();

            // open the picture in the gallery
            Intent myIntent = new Intent(getContext().getApplicationContext(), GalleryActivity.class);
            myIntent.putExtra("restaurantId", restaurantId);
            // pictureId is the pager position the adapter passed in.
            myIntent.putExtra("pictId", pictureId);

            getContext().startActivity(myIntent);

            return true;
        }
    }

    private static class GalleryPagerAdapter extends PhotoPagerAdapter {

        /**
         * The id becomes the adapter's restaurantId field, which each page passes on.
         */
        GalleryPagerAdapter(Cursor cursor, int id) {
            super(cursor, id, false);
        }

        @Override
        protected ImageView createPhotoView(ViewGroup container, int position) {
            // The page position becomes the view's pictureId, which is sent to the gallery as
            // pictId.
            return new GalleryImageView(container.getContext(), this.restaurantId, position);
        }

        @Override
        protected int getPlaceholderResId() {
            return R.drawable.discover_bg;
        }
    }

    Restaurant restaurant;

    GalleryViewPager galleryPager;
    GalleryPagerAdapter galleryAdapter;

    PathChangeObserver contentObserver;
    PreferencesStore restaurantLists;

    /**
     * The number of the last tapped phone button, copied from that button's tag by onPhoneClicked.
     */
    String selectedPhone = "";

    /**
     * Runs from 0 to 1 to fade the toolbar title in. The ScrollListener built in onCreate adds the
     * update listener and starts the animator.
     */
    ValueAnimator titleColorAnimator = ValueAnimator.ofFloat(0, 1);

    /**
     * When appear is true, slides the card up from below the container and shows it; otherwise
     * slides it down and then hides the container. Both animations take 300 ms.
     */
    private void animateCard(final View container, View card, Boolean appear) {

        if(appear) {
            // Moving the card down by one container height puts it out of view before the
            // container becomes visible.
            card.setTranslationY(container.getHeight());
            container.setVisibility(View.VISIBLE);
            // The listener must be cleared. ViewPropertyAnimator keeps its listener between
            // animate() calls, so a hide listener left from an earlier slide would set the
            // container GONE when this one ends.
            card.animate().translationY(0).setDuration(300).setListener(null);
        } else {
            card.animate().translationY(container.getHeight()).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hiding only at the end of the animation lets the card finish sliding
                            // out before the container disappears.
                            container.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Shortens a count by whole thousands, millions or billions using integer division. 2_500_000
     * gives "2M", 1_999 gives "1K" and 999 gives "999". Each test is strictly greater than, so
     * exactly 1_000 stays "1000".
     */
    public static String formatCount(long count) {

        if(count > 1_000_000_000) {
            return (count / 1_000_000_000) + "B";
        } else if(count > 1_000_000) {
            return (count / 1_000_000) + "M";
        } else if(count > 1_000) {
            return (count / 1_000) + "K";
        }

        return String.valueOf(count);
    }

    /**
     * Runs from bindRestaurant through Task.callInBackground. It returns null only so it can serve
     * as the task's callable.
     */
    private Object updateUserRating(Restaurant restaurant, final StarDisplay display) {

        Comment comment = UserCommentsDB.getInstance(this).commentDao().findForRestaurant(restaurant.id, this);
        Float avgRating = (comment == null) ? null : comment.getAverageRating();

        // The query runs in the background; the views are set on the UI thread.
        runOnUiThread(() -> {
            TextView commentsText = findViewById(R.id.restaurant_rating_text);
            // With no own comment and no comments at all, the text invites a first comment. With
            // an own comment, the stars show its average rating and the text offers to change it.
            // Otherwise the views are left as they are.
            if(avgRating == null && restaurant.commentsCount == 0) {
                commentsText.setText(R.string.r_comments_first);
            } else {
                if(avgRating != null) {
                    display.setRating(avgRating);
                    commentsText.setText(R.string.r_comments_change);
                }
            }
        });

        return null;
    }

    private void openCreateComment(Restaurant restaurant, View view) {
        CreateCommentActivity.start(this, restaurant.id);
    }

    private void startMapIntent(Intent myIntent, View view) {
        startActivity(myIntent);
    }

    private void startOptionIntent(Intent myIntent, View view) {
        startActivity(myIntent);
    }

    private void startSettingsIntent(Intent myIntent, View view) {
        startActivity(myIntent);
    }

    private void shareRestaurant(View view) {
        // The shared image is the restaurant's profile bitmap. Its text is the restaurant_share
        // template filled with the name and the address.
        Bitmap bmp = RestaurantDatabase.getProfileBitmap(restaurant.id);

        AppUtils.shareImage(this, bmp, String.format(getString(R.string.restaurant_share),
                restaurant.name, restaurant.address), restaurant.name);
    }

    /**
     * Pre-draw listener for gallery restaurants that runs before every draw. It keeps the
     * adapter's target size equal to the pager's current size and attaches the adapter only on the
     * first pass, after the pager has been measured. Returning true lets the draw go ahead.
     */
    private boolean updateGalleryLayout() {
        galleryAdapter.setTargetWidth(galleryPager.getWidth());
        galleryAdapter.setTargetHeight(galleryPager.getHeight());

        if (galleryPager.getAdapter() == null) {
            galleryPager.setAdapter(galleryAdapter);
        }

        return true;
    }

    private void onCampaignClicked(Bundle bundle, Campaign campaign, View view) {
        // bundle is the campaignBundle that was logged with action "show" when the banner
        // appeared. Here its action becomes "click" and it is logged again.
        bundle.putString("action", "click");
        if(analytics != null) {
            analytics.logEvent("adv_campaign", bundle);
        }

        // The broadcast action passed here is the same one registerObservers listens for with
        // popupReceiver.
        AppUtils.openByType(this, getResources(),
                campaign.getType(), campaign.getValue(), "show_tip_broadcast_profile");
    }

    private void reloadRestaurant(String restaurantId) {
        // The content observer calls this with the id as a string. The string is parsed as a long,
        // and the fresh Restaurant replaces the field before the screen is bound again.
        restaurant = RestaurantDatabase.getRestaurantDetails(Long.parseLong(restaurantId));
        bindRestaurant(restaurant);
    }

    private void onPhoneClicked(View view) {
        // The tag holds the number that setupCallPopup set on this button.
        selectedPhone = view.getTag().toString();
        AppUtils.dial(this, selectedPhone);
    }

    private void showCallPopup(View popup, View view) {
        View card = popup.findViewById(R.id.call_popup_card);

        animateCard(popup, card, true);
    }

    private void hideCallPopup(View popup, View view) {
        View card = popup.findViewById(R.id.call_popup_card);

        animateCard(popup, card, false);
    }

    private void onStoreListClicked(View v) {
        String listName = "";

        // The clicked button's id decides which of the three stored lists is toggled.
        switch (v.getId()) {
            case R.id.restaurant_store_fav_button:
                listName = getString(R.string.alamesa_places_favorite);
                break;
            case R.id.restaurant_store_visited_button:
                listName = getString(R.string.alamesa_places_visited);
                break;
            case R.id.restaurant_store_wish_button:
                listName = getString(R.string.alamesa_places_planned);
                break;
        }

        // Toggles membership: an id already in the list is removed, otherwise it is appended. With
        // the list [3, 8] and id 8, the result is [3].
        ArrayList<Integer> ids = restaurantLists.getIntList(listName);
        Boolean wasSaved = ids.contains(restaurant.id);

        if(wasSaved) {
            // indexOf finds the id's position, and remove then drops the element at that position.
            ids.remove(ids.indexOf(restaurant.id));
        } else {
            ids.add(restaurant.id);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("restaurant_id", restaurant.id);
        // The logged action reads "Remove from " or "Add to " followed by the list name.
        bundle.putString("action", (wasSaved ? "Remove from " : "Add to ") + listName);

        if(analytics != null) {
            analytics.logEvent("restaurant", bundle);
        }

        // The list is written back after logging. The button is then recolored to show the new
        // membership.
        restaurantLists.putIntList(listName, ids);

        setStoreButtonState(v, !wasSaved);
    }

    private void toggleSavePopup(View saveContainer, View v) {
        View saveCard = saveContainer.findViewById(R.id.save_popup_card);

        // The done button and taps on the container outside the card both come here. A GONE
        // container opens, any other state closes.
        if(saveContainer.getVisibility() == View.GONE) {
            animateCard(saveContainer, saveCard, true);
        } else {
            animateCard(saveContainer, saveCard, false);
        }
    }

    private void onSaveStatusClicked(View v) {
        // The toolbar bookmark rereads all three lists and then slides the save popup in.
        refreshStoreStates();
    }

    private void registerObservers(long restaurantId) {
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver,
                new IntentFilter("show_tip_broadcast_profile"));

        // Watches the restaurant and save-comments paths for this restaurant id and calls
        // reloadRestaurant with the id. The Handler is created on the UI thread that runs
        // onCreate.
        contentObserver =  new PathChangeObserver(new String[] {
                "restaurant",
                "save-comments",
        }, String.valueOf(restaurantId),
                this::reloadRestaurant, null, new Handler());

        // One observer instance is registered on both URIs, with descendants included
        // (notifyForDescendants is true).
        getContentResolver().registerContentObserver(CommentsSyncAdapter.getRestaurantUri(), true,
                contentObserver);

        getContentResolver().registerContentObserver(CommentsSyncAdapter.getSaveCommentsUri(), true,
                contentObserver);
    }

    private void setupPopupListeners() {
        View saveContainer = findViewById(R.id.restaurant_save_popup);
        // The save popup starts GONE, so the first toggleSavePopup call opens it.
        saveContainer.setVisibility(View.GONE);

        View.OnClickListener popupClick = (view) -> toggleSavePopup(saveContainer, view);

        // hide on click outside card
        View saveDoneButton = findViewById(R.id.restaurant_save_popup_done);
        saveDoneButton.setOnClickListener(popupClick);

        saveContainer.setOnClickListener(popupClick);

        // setup favorite button in toolbar
        View toolbarFav = toolbar.bookmarkButton;

        toolbar.showView(toolbarFav);
        toolbarFav.setOnClickListener((view) -> onSaveStatusClicked(view));

        View.OnClickListener listClickListener = (view) -> onStoreListClicked(view);

        View favButton = findViewById(R.id.restaurant_store_fav_button);
        favButton.setOnClickListener(listClickListener);

        View wishButton = findViewById(R.id.restaurant_store_wish_button);
        wishButton.setOnClickListener(listClickListener);

        View visitedButton = findViewById(R.id.restaurant_store_visited_button);
        visitedButton.setOnClickListener(listClickListener);
    }

    private void unregisterObservers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);

        // contentObserver is set only once registerObservers has run.
        if (contentObserver != null)
            getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * When myIntent is non-null, the restaurant id is added to it and the row opens it on click.
     * This happens even when the row is hidden. title is a string, not a resource id.
     */
    public void setupOptionRow(int rowId, String value, String title, boolean visible, boolean line, Intent myIntent) {
        View view = findViewById(rowId);

        if(visible) {
            view.setVisibility(View.VISIBLE);
            TextView optionTitleTextView = view.findViewById(R.id.option_title_tv);
            optionTitleTextView.setText(title);

            TextView numberOptionTextView = view.findViewById(R.id.number_option_tv);
            numberOptionTextView.setText(value);

            // The divider under the row shows only when line is true.
            view.findViewById(R.id.bottom_line).setVisibility(line ? View.VISIBLE : View.GONE);
        } else {
            view.setVisibility(View.GONE);
        }

        if(myIntent != null) {
            myIntent.putExtra("restaurantId", restaurant.id);
            view.setOnClickListener((v) -> startOptionIntent(myIntent, v));
        }
    }

    /**
     * Fills a rating row's label and number and sets its bar to value times 20. A value of 3 sets
     * progress 60.
     */
    void setupQualification(int layoutId, String name, int value) {

        View layout = findViewById(layoutId);
        TextView titleTextView = layout.findViewById(R.id.qualification_title_tv);
        titleTextView.setText(name);

        TextView rateTextView = layout.findViewById(R.id.qualification_title_tv_rate);
        rateTextView.setText(String.valueOf(value));

        ((ProgressBar) layout.findViewById(R.id.qualification_bar_pb)).setProgress(value * 20);
    }

    void bindRatings(Restaurant restaurant) {

        // The score card is hidden when there are no comments or no ratings, but the three rating
        // rows are filled either way.
        if(restaurant.commentsCount <= 0 || restaurant.ratingCount <= 0) {
            findViewById(R.id.restaurant_score_cardview).setVisibility(View.GONE);
        }

        setupQualification(R.id.restaurant_service_qualif, getString(R.string.profile_rating_service), restaurant.serviceRating);
        setupQualification(R.id.restaurant_ambient_qualif, getString(R.string.profile_rating_atmosphere), restaurant.atmosphereRating);
        setupQualification(R.id.restaurant_food_qualif, getString(R.string.profile_rating_food), restaurant.foodRating);
    }

    /**
     * Colors a store button's icon and label. The view must be a ViewGroup with the ImageView at
     * child 0 and the TextView at child 1. getColor(int) without a theme is the deprecated
     * overload, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public void setStoreButtonState(View view, boolean state) {
        int textColorResId = state ?
                R.color.alamesa_offers_title_text: R.color.alamesa_disabled;

        int color = getResources().getColor(textColorResId);
        ViewGroup container = (ViewGroup) view;

        ((ImageView) container.getChildAt(0)).setColorFilter(color);
        ((TextView) container.getChildAt(1)).setTextColor(color);
    }

    public void setupCallPopup() {
        View callContainer = findViewById(R.id.restaurant_call_popup);
        callContainer.setVisibility(View.GONE);

        SpannableButton callButton = findViewById(R.id.restaurant_infocard_call);
        // A null phones array disables the call button and shows the no-phone label. None of the
        // popup's listeners are set in that case.
        if(restaurant.phones == null) {
            callButton.setText(getText(R.string.drawable_call_button_no_phone));

            callButton.setEnabled(false);
        } else {

            View.OnClickListener callClick = (view) -> onPhoneClicked(view);

            callButton.setOnClickListener((view) -> showCallPopup(callContainer, view));

            TextView call1Button = findViewById(R.id.restaurant_phone1_button);
            TextView call2Button = findViewById(R.id.restaurant_phone2_button);
            TextView call3Button = findViewById(R.id.restaurant_phone3_button);

            String[] phones = restaurant.phones;

            // Buttons two and three start hidden and are shown only when the array holds that many
            // numbers. With two numbers, buttons one and two show.
            call2Button.setVisibility(View.GONE);
            call3Button.setVisibility(View.GONE);

            // at least one is going to be there
            call1Button.setText(restaurant.phones[0]);
            // The tag carries the number that onPhoneClicked dials.
            call1Button.setTag(restaurant.phones[0]);

            call1Button.setOnClickListener(callClick);

            if(phones.length >= 2) {
                call2Button.setText(restaurant.phones[1]);
                call2Button.setTag(restaurant.phones[1]);
                call2Button.setOnClickListener(callClick);
                call2Button.setVisibility(View.VISIBLE);
            }

            // The third button shows the third number, when there is one.
            if(phones.length >= 3) {
                call3Button.setText(restaurant.phones[2]);
                call3Button.setTag(restaurant.phones[2]);
                call3Button.setOnClickListener(callClick);
                call3Button.setVisibility(View.VISIBLE);
            }

            // hide on click outside card
            View.OnClickListener cancelListener = (view) -> hideCallPopup(callContainer, view);

            View cancelButton = findViewById(R.id.restaurant_call_popup_cancell);
            cancelButton.setOnClickListener(cancelListener);

            callContainer.setOnClickListener(cancelListener);
        }
    }

    /**
     * Rereads each list so the button colors match the stored state, then always slides the save
     * popup in.
     */
    public void refreshStoreStates() {
        // favorite
        Boolean fav = restaurantLists.getIntList(getString(R.string.alamesa_places_favorite)).contains(restaurant.id);
        View favButton = findViewById(R.id.restaurant_store_fav_button);
        setStoreButtonState(favButton, fav);

        // visited
        Boolean visited = restaurantLists.getIntList(getString(R.string.alamesa_places_visited)).contains(restaurant.id);
        View visitedButton = findViewById(R.id.restaurant_store_visited_button);
        setStoreButtonState(visitedButton, visited);

        // planned
        Boolean planned = restaurantLists.getIntList(getString(R.string.alamesa_places_planned)).contains(restaurant.id);
        View wishButton = findViewById(R.id.restaurant_store_wish_button);
        setStoreButtonState(wishButton, planned);

        // display popup
        View saveContainer = findViewById(R.id.restaurant_save_popup);
        animateCard(saveContainer, saveContainer.findViewById(R.id.save_popup_card), true);
    }

    @Override
    public void onBackPressed() {

        // close an open popup first
        View saveContainer = findViewById(R.id.restaurant_save_popup);
        // The save popup is checked before the call popup. Each back press closes at most one of
        // them, and the activity goes back only when both are hidden.
        if(saveContainer.getVisibility() == View.VISIBLE) {
            animateCard(saveContainer, saveContainer.findViewById(R.id.save_popup_card), false);
        } else {
            View callContainer = findViewById(R.id.restaurant_call_popup);
            if(callContainer.getVisibility() == View.VISIBLE) {
                animateCard(callContainer, callContainer.findViewById(R.id.call_popup_card), false);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        setupLayout(false, false, R.layout.restaurant_activity, -1);

        // offer a database update
        if(AppPreferences.isDbUpdateNeeded()) {
            View button = findViewById(R.id.update_db_rest);

            Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);

            myIntent.putExtra("DO_BACK", true);
            myIntent.putExtra("FORCE_UPDATE", true);

            button.setOnClickListener((view) -> startSettingsIntent(myIntent, view));

            findViewById(R.id.update_db_rest).setVisibility(View.VISIBLE);
        }

        // One store, named by the alamesa_places string, holds both the three saved lists and each
        // restaurant's notes.
        restaurantLists = new PreferencesStore(getBaseContext(),
                getString(R.string.alamesa_places));

        ///////////////// get restaurant details
        Bundle extras = getIntent().getExtras();

        // If the intent has no extras, the id stays -1.
        int restaurantId = -1;
        if (extras != null) {
            restaurantId = extras.getInt("restaurantId");
        } else {
            finish();
        }

        // The id is widened to long for registerObservers and getRestaurantDetails.
        long finalRestaurantId = restaurantId;
        registerObservers(finalRestaurantId);

        // tracking view of this restaurant
        Bundle bundle = new Bundle();

        bundle.putInt("restaurant_id", restaurantId);
        bundle.putString("action", "show_main");

        if(analytics != null) {
            analytics.logEvent("restaurant", bundle);
        }

        // get info from db
        restaurant = RestaurantDatabase.getRestaurantDetails(finalRestaurantId);

        //////////// setup general look
        toolbar.hideAllButtons();
        toolbar.resetToolbarAlpha();

        toolbar.showView(toolbar.backNavIcon);
        toolbar.setBackListener();

        // show title
        toolbar.title.setText(restaurant.name);
        toolbar.showView(toolbar.title);

        // show share button
        View shareBtn = toolbar.shareButton;
        toolbar.showView(shareBtn);

        shareBtn.setOnClickListener((view) -> shareRestaurant(view));

        // The gallery option row further down uses this intent.
        Intent myIntent = new Intent(getApplicationContext(), GalleryActivity.class);
        myIntent.putExtra("restaurantId", restaurant.id);

        ImageView backgroundImage = findViewById(R.id.restaurant_main_image_view);
        View advertisement = findViewById(R.id.campaign_item);

        galleryPager = findViewById(R.id.restaurant_gallery);

        TextView tv = findViewById(R.id.restaurant_pic_count);
        TextView galleryTitle = findViewById(R.id.restaurant_title);

        // Gallery restaurants get the swipe pager and its counter and hide the blurred header and
        // the banner. Other restaurants hide the pager and counter and show the logo over a
        // blurred copy of it.
        if (restaurant.hasGallery) {
            galleryTitle.setText(restaurant.name);
            galleryTitle.setVisibility(View.VISIBLE);

            galleryAdapter = new GalleryPagerAdapter(
                    RestaurantDatabase.getGalleryItems(restaurantId), restaurantId);

            // The adapter is attached by updateGalleryLayout on the first pre-draw, not here.
            galleryPager.getViewTreeObserver().addOnPreDrawListener(this::updateGalleryLayout);

            // set up pager info
            int picCount = RestaurantDatabase.countGalleryItems(restaurant.id);

            // The counter starts on page 1. With 5 pictures it reads "1/5 >", with 1 picture
            // "1/1".
            tv.setText(String.format("%s/%s%s", 1, picCount, picCount > 1 ? " >" : ""));

            // update the picture counter on page change
            galleryPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Arrows mark the pages on each side. With 5 pictures, position 0 shows
                        // "1/5 >", position 2 shows "< 3/5 >" and position 4 shows "< 5/5".
                        tv.setText(String.format("%s%s/%s%s",
                                position > 0 ? "< " : "",
                                position + 1,
                                picCount,
                                position < picCount - 1 ? " >" : ""));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                }
            );

            backgroundImage.setVisibility(View.GONE);
            advertisement.setVisibility(View.GONE);

            // make title invisible
            TextView title = toolbar.title;
            // The toolbar title starts fully transparent while the gallery title shows the name.
            // ScrollListener fades it in later.
            title.setTextColor(AppUtils.withAlpha(0.0f, title.getCurrentTextColor()));
        } else {
            tv.setVisibility(View.GONE);
            galleryPager.setVisibility(View.GONE);

            // main logo
            ImageView logoOverlay = findViewById(R.id.restaurant_logo_overlay);

            Picasso picasso = Picasso.get();

            RequestCreator logoRequest = picasso.load(String.format("%s://%s/%s",
                    "alm", "restaurant", restaurantId));
            logoRequest.placeholder(R.drawable.default_profile);
            logoRequest.into(logoOverlay);

            // and blur
            RequestCreator blurRequest = picasso.load(String.format("%s://%s/%s",
                    "alm", "restaurant", restaurantId));
            blurRequest.transform(new BlurTransformation(getBaseContext(), 5));
            blurRequest.placeholder(R.drawable.default_profile);
            blurRequest.into(backgroundImage);
        }

        // setup advertisement
        if(!restaurant.campaignsDisabled) {

            // When campaigns are disabled, the banner's visibility is left as it was.
            List<Campaign> campaigns = RestaurantDatabase.getCampaigns();

            ImageView advertisementImage = findViewById(R.id.campaign_image);

            if(campaigns.size() > 0) {

                int targetHeight = getResources().getDimensionPixelSize(R.dimen.discover_image_height);
                int targetWidth = getResources().getDisplayMetrics().widthPixels;

                // Shuffling and taking the first element picks a random campaign each time the
                // screen is created.
                Collections.shuffle(campaigns);
                Campaign c = campaigns.get(0);

                // tracking campaign start
                Bundle campaignBundle = new Bundle();
                campaignBundle.putInt("campaign_id", c.getCampaignId());
                campaignBundle.putInt("banner_id", c.getBannerId());
                campaignBundle.putString("screen", "restaurant_main");
                campaignBundle.putString("action", "show");

                if(analytics != null) {
                    analytics.logEvent("adv_campaign", campaignBundle);
                }

                String url = String.format("%s://%s/%s",
                        "alm", "campaign", c.getBannerId());

                RequestCreator bannerRequest = Picasso.get().load(url);

                bannerRequest.placeholder(R.drawable.discover_bg);
                // The banner is sized to the screen width and the discover image height and
                // center-cropped. onlyScaleDown keeps smaller images from being enlarged.
                bannerRequest.resize(targetWidth, targetHeight);
                bannerRequest.centerCrop();
                bannerRequest.onlyScaleDown();

                bannerRequest.into(advertisementImage);

                // onCampaignClicked reuses the same bundle to log the click.
                advertisementImage.setOnClickListener((view) -> onCampaignClicked(campaignBundle, c, view));

                // For gallery restaurants, this shows the banner again after it was hidden above.
                advertisement.setVisibility(View.VISIBLE);
            } else {
                advertisement.setVisibility(View.GONE);
            }
        }

        // 3. setup options in between
        Intent offersIntent = new Intent(getApplicationContext(), OffersActivity.class);
        offersIntent.putExtra("type", OffersFragment.OffersType.Restaturant.name());

        setupOptionRow(R.id.restaurant_offers_view_option, Integer.toString(restaurant.offersCount),
                getString(R.string.profile_offers_title), restaurant.offersCount > 0,
                true, offersIntent);

        Intent menuIntent = new Intent(getApplicationContext(), MenuActivity.class);
        // The gallery row reuses the GalleryActivity intent built above and shows only when the
        // restaurant has a gallery.
        setupOptionRow(R.id.restaurant_gallery_view_option, "", getString(R.string.profile_gallery_title),
                restaurant.hasGallery, true, myIntent);

        setupOptionRow(R.id.restaurant_menu_view_option, "", getString(R.string.profile_menu_title),
                restaurant.hasMenu, true, menuIntent);

        Intent infoIntent = new Intent(getApplicationContext(), InfoActivity.class);
        // The info row is always visible and has no divider.
        setupOptionRow(R.id.restaurant_info_view_option, "", getString(R.string.profile_moreinfo_title),
                true, false, infoIntent);

        // 4. setup ratings
        bindRatings(restaurant);

        // description
        TextView description = findViewById(R.id.restaurant_description_tv);
        description.setText(restaurant.description);

        // normal users don't get to see this
        if (!AppPreferences.isDebugMode()) {
            findViewById(R.id.restaurant_bottom_buttons).setVisibility(View.GONE);
        } else {
            // temporal display restaurant id
            Toast toast = Toast.makeText(getBaseContext(), "Id: " + Integer.toString(restaurantId), Toast.LENGTH_SHORT);
            toast.show();
        }

        EditText editText = findViewById(R.id.restaurant_personal_notes);
        // The notes live under the restaurant id as a string key, the same key that
        // NotesTextWatcher's save task writes.
        editText.setText(restaurantLists.getString(Integer.toString(restaurantId)));

        editText.addTextChangedListener(new NotesTextWatcher(this, restaurantId, editText));

        // scroll view setup
        float scale = getResources().getDisplayMetrics().density;

        // Drives the toolbar's look from the scroll position. The toolbar alpha follows how far
        // the gallery title has moved toward the top. For gallery restaurants, the title fades in
        // once the gallery title reaches that point.
        class ScrollListener implements ObservableScrollView.ScrollViewListener {
            /**
             * Set when the fade reaches 0.91 and cleared on scrolling back, so the fade runs at
             * most once per pass.
             */
            private boolean titleColorDone = false;

            ScrollListener() {

                // Each ScrollListener built adds its own update listener to the shared
                // titleColorAnimator field.
                titleColorAnimator.addUpdateListener(this::updateTitleColor);
            }

            private void updateTitleColor(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                int textColor = AppUtils.withAlpha(value, toolbar.title.getCurrentTextColor());
                toolbar.title.setTextColor(textColor);
                toolbar.title.requestLayout();

                if(value >= 0.91f) {
                    titleColorDone = true;
                }
            }

            @Override
            public void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The scroll offset at which the gallery title's bottom edge has moved up to the
                // back icon's height from the top.
                final int startColorChange = (galleryTitle.getTop() + galleryTitle.getHeight()) - toolbar.backNavIcon.getHeight();

                // y2 is the scroll position clamped to 0..startColorChange, so alpha runs from 0
                // to 255. With startColorChange 400 and a scroll of 200, alpha is (int) 127.5 =
                // 127. Any scroll past 400 gives 255.
                int y2 = Math.min(startColorChange, Math.max(0, scrollView.getScrollY()));
                int alpha = (int)( 255 * ((float) y2 / (float) startColorChange));

                toolbar.setToolbarAlpha(alpha);

                // check if it's a gallery and galley title collides with the main title
                if(restaurant.hasGallery) {
                    if (y2 >= startColorChange) {
                        // The animator starts only if the fade has not finished and is not already
                        // running, so repeated scroll events do not restart it.
                        if(!titleColorDone && !titleColorAnimator.isRunning()) {
                            titleColorAnimator.start();
                        }
                    } else {
                        TextView title = toolbar.title;

                        // Below the threshold, the title is made transparent again and the fade
                        // may run the next time.
                        title.setTextColor(AppUtils.withAlpha(0.0f, title.getCurrentTextColor()));

                        titleColorDone = false;
                    }
                }
            }
        }

        ObservableScrollView scrollView = findViewById(R.id.restaurant_scroll_view);
        scrollView.setScrollViewListener(new ScrollListener());

        // bindRestaurant runs after the header and rows are set up. The same method refreshes the
        // screen on each reload.
        bindRestaurant(restaurant);

        setupPopupListeners();

        setupCallPopup();
    }

    @Override
    protected void onDestroy() {
        // Observers are unregistered before the superclass teardown.
        unregisterObservers();

        super.onDestroy();

        // galleryAdapter exists only when hasGallery is set, so the same check guards its release.
        if(restaurant.hasGallery) {
            galleryPager.setAdapter(null);
            galleryAdapter.releaseResources();
        }
    }

    /////////////////////// helper functions
    void bindRestaurant(Restaurant restaurant) {

        TextView infoCardRating = findViewById(R.id.restaurant_infocard_rating);

        if(restaurant.ratingCount > 0) {
            // Plain average of the three ratings. Food 4, service 5 and atmosphere 3 give 4.0,
            // which is then formatted with AppUtils.decimalFormat.
            float avg = (restaurant.atmosphereRating + restaurant.foodRating + restaurant.serviceRating) / 3f;
            String avgText = String.format(Locale.US, "%s", AppUtils.decimalFormat.format(avg));
            // With 1500 ratings, the count text is "1K".
            String countText = formatCount(restaurant.ratingCount);

            // Along with the two texts, the template receives the average text's length twice and
            // the count text's length plus 2.
            String rating = String.format(getString(R.string.drawable_template_rating),
                    avgText.length(), avgText.length(), avgText, countText.length() + 2, countText);

            infoCardRating.setText(rating);
            infoCardRating.setVisibility(View.VISIBLE);
        } else {
            infoCardRating.setVisibility(View.GONE);
        }

        final StarDisplay display = findViewById(R.id.restaurant_create_comment);

        // load the user's own rating in the background
        Task.callInBackground(() -> updateUserRating(restaurant, display));

        display.setOnClickListener((v) -> openCreateComment(restaurant, v));

        TextView cuisineTypeTv = findViewById(R.id.restaurant_infocard_cuisine_type);
        cuisineTypeTv.setText(String.format(getString(R.string.drawable_template_cuisine), restaurant.cuisine));

        TextView restaurantAddressTv = findViewById(R.id.restaurant_infocard_address);
        restaurantAddressTv.setText(restaurant.address);

        TextView priceTv = findViewById(R.id.restaurant_infocard_price_deliver);

        priceTv.setText(LookupTables.priceRanks.get(restaurant.priceRank));

        TextView openTv = findViewById(R.id.restaurant_infocard_schedule_open);

        // openNow is a nullable Boolean. Null hides the label, true shows the open text in the
        // open color, and false shows the closed text in the toolbar background color.
        if(restaurant.openNow != null) {
            openTv.setVisibility(View.VISIBLE);
            if(restaurant.openNow) {
                openTv.setText(R.string.profile_schedule_open);
                openTv.setTextColor(getResources().getColor(R.color.alamesa_shcedule_text_open));
            } else {
                openTv.setText(R.string.profile_schedule_close);
                openTv.setTextColor(getResources().getColor(R.color.alamesa_toolbar_background));
            }
        } else {
            openTv.setVisibility(View.GONE);
        }

        TextView scheduleTv = findViewById(R.id.restaurant_infocard_schedule);
        // Each period in the schedule gets a line break after it, so "A. B." becomes "A.\n B.\n".
        scheduleTv.setText(restaurant.schedule.replace(".", ".\n"));

        TextView bMap = findViewById(R.id.restaurant_infocard_map);

        // The map button opens MapActivity only for restaurants that have a location and are not
        // hidden. Otherwise it is disabled.
        if(restaurant.hasLocation && !restaurant.hidden) {
            Intent myIntent = new Intent(getApplicationContext(), MapActivity.class);

            myIntent.putExtra("restaurantId", restaurant.id);

            bMap.setOnClickListener((v) -> startMapIntent(myIntent, v));
        } else {
            bMap.setEnabled(false);
        }

        // now handle opton visibility
        if(restaurant.commentsCount > 0) {
            Intent myIntent = new Intent(getApplicationContext(), CommentsActivity.class);
            myIntent.putExtra("restaurantId", restaurant.id);

            setupOptionRow(R.id.restaurant_comment_view_option, String.valueOf(restaurant.commentsCount), getString(R.string.profile_comments_title), true, true, myIntent);
        } else {
            findViewById(R.id.restaurant_comment_view_option).setVisibility(View.GONE);
        }
    }
}
