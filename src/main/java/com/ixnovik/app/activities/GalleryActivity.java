package com.ixnovik.app.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.DBActivity;
import com.ixnovik.app.custom.GalleryViewPager;
import com.ixnovik.app.database.Restaurant;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.PhotoPagerAdapter;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.ContextLocalizer;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Activity for viewing restaurant gallery pictures
 */
public class GalleryActivity extends DBActivity {

    /**
     * Restaurant object
     */
    Restaurant restaurant;

    /**
     * Cursor to viewPager pictures
     */
    Cursor pictureCursor;

    /**
     * View to viewPager gallery items
     */
    GalleryViewPager viewPager;

    /**
     * Container with gallery controls
     */
    ViewGroup controls;

    /**
     * Animations for controls show/hide animations
     */
    AlphaAnimation fadeOutAnimation, fadeInAnimation;

    /**
     * True while the controls are hidden
     */
    boolean controlsHidden = false;

    /**
     * Initializes animations for show/hide gallery view controls
     */
    private void initAnimations() {
        // Fading out ends by setting the controls to GONE, so once hidden they no longer take
        // touches. Both fades run for 200 ms.
        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) { controls.setVisibility(View.GONE); }
        });

        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            // A GONE view does not draw its animation, so fading in makes the controls VISIBLE at
            // the start, not the end.
            @Override public void onAnimationStart(Animation animation) { controls.setVisibility(View.VISIBLE); }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {}
        });
    }

    /**
     * Toggles gallery activity controls
     */
    private void toggleControls() {
        // The flag is flipped first, so true means a fade-out has started and the controls end up
        // hidden.
        controlsHidden = !controlsHidden;
        if (controlsHidden) controls.startAnimation(fadeOutAnimation);
        else controls.startAnimation(fadeInAnimation);
    }

    /**
     * Called when the user taps on the image, toggles control elements
     * @param imageView tapped view
     * @param xPos X position of tap on image display
     * @param yPos Y position of tap on image display
     */
    private void onTap(View imageView, float xPos, float yPos) {
       // Any tap on the image toggles the controls. The tap position is not used.
       toggleControls();
    }

    /**
     * Method executed when viewPager is drawn,
     * used to set gallery adapter target sizes
     * @param adapter Picture Adapter
     * @param pictId Starting picture id
     * @return true always
     */
    private boolean setupAdapter(PhotoPagerAdapter adapter, int pictId) {
        // The pager's size is only known once layout has run, which is why this runs from a
        // pre-draw listener and not in onCreate. The listener is never removed, so the sizes are
        // re-applied before every draw.
        adapter.setTargetWidth(viewPager.getWidth());
        adapter.setTargetHeight(viewPager.getHeight());

        // Only the first pass attaches the adapter and jumps to the starting picture.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(pictId, true);
        }

        // Returning true lets the pending frame be drawn.
        return true;
    }

    /**
     * Called when the user clicks the close button, closes the activity
     * @param view clicked button
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    /**
     * Called when the user clicks the share button, shares the current pict
     * @param view clicked button
     */
    private void shareCurrentPicture(View view) {
        // The cursor row follows the pager position. Column 1 holds the image bytes and column 0
        // the description.
        pictureCursor.moveToPosition(viewPager.getCurrentItem());
        byte[] data = pictureCursor.getBlob(1);
        Bitmap imgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        AppUtils.shareImage(
            this, imgBitmap,
                String.format(
                    getString(R.string.restaurant_picture_share),
                    pictureCursor.getString(0),
                    restaurant.name
                ),
                restaurant.name
        );
    }

    /**
     * Wraps the base context with the localized and ViewPump contexts
     * @param base Base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // The localized context is wrapped by ViewPump, so inflated views see both the chosen
        // locale and ViewPump's wrapping.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextLocalizer.localize(base)));
    }

    /**
     * Called during activity creation
     * @param savedInstanceState Activity state bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        setContentView(R.layout.gallery_activity);

        // Get Restaurant ID from extras and load Restaurant model
        int restaurantId = (getIntent().getExtras().getInt("restaurantId"));
        // With no "pictId" extra, the gallery opens on the first picture.
        int pictId = (getIntent().getExtras().getInt("pictId", 0));

        Bundle bundle = new Bundle();
        bundle.putInt("restaurant_id", restaurantId);
        bundle.putString("action", "show_gallery");

        if (analytics != null) {
            analytics.logEvent("restaurant", bundle);
        }

        restaurant = RestaurantDatabase.getRestaurantDetails(restaurantId);

        viewPager = findViewById(R.id.gallery_view_pager);

        pictureCursor = RestaurantDatabase.getGalleryItems(restaurantId);
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(pictureCursor, restaurantId);
        adapter.setOnTapListener(this::onTap);

        // The adapter is attached from here because it needs the pager's measured size.
        viewPager.getViewTreeObserver().addOnPreDrawListener(() -> setupAdapter(adapter, pictId));

        controls = findViewById(R.id.gallery_controls);
        TextView descriptionView = findViewById(R.id.gallery_image_description);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Keeps the description in step with the page being shown.
                pictureCursor.moveToPosition(position);
                descriptionView.setText(pictureCursor.getString(0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The first row's description is set by hand because the pager does not call
        // onPageSelected for its initial page. This needs at least one gallery row.
        pictureCursor.moveToPosition(0);
        descriptionView.setText(pictureCursor.getString(0));

        findViewById(R.id.gallery_close_button)
                .setOnClickListener(this::onCloseClicked);

        findViewById(R.id.gallery_share_button)
                .setOnClickListener(this::shareCurrentPicture);

        initAnimations();
    }

    /**
     * Called during activity destruction to dismiss open resources
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resources are released and the adapter detached before the activity goes away.
        PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
        if (adapter != null)
            adapter.releaseResources();
        viewPager.setAdapter(null);
    }
}
