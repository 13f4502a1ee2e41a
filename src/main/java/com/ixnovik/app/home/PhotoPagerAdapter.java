/*
 * Shows one zoomable photo page per cursor row in a ViewPager. instantiateItem builds a view
 * through createPhotoView, and loadImage requests that row's image from Picasso and attaches the
 * view to the container. While photos load, the cursor is registered weakly in
 * DatabaseImageHandler.cursorCache. releaseResources closes the cursor, drops that entry and
 * cancels pending loads.
 */
package com.ixnovik.app.home;

import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.DatabaseImageHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pages photos from a cursor. The restaurantId field is the gallery's key in the shared cursor
 * cache and part of every image URI.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    /**
     * When true, whole photos are shown with centerInside. When false, centerCrop fills the page.
     */
    private final boolean fit;
    protected Cursor cursor;
    protected PhotoViewAttacher.OnViewTapListener tapListener;
    /**
     * -1 means unset. Both sizes should be set before pages are created, because the height is
     * checked in loadImage and both values go into resize.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;
    protected int restaurantId;

    public PhotoPagerAdapter(Cursor cursor, int restaurantId) {
        this(cursor, restaurantId, true);
    }

    public PhotoPagerAdapter(Cursor cursor, int restaurantId, boolean fit) {
        this.cursor = cursor;
        this.restaurantId = restaurantId;
        this.fit = fit;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public void setTargetHeight(int height) {
        this.targetHeight = height;
    }

    public void setOnTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        tapListener = listener;
    }

    private void loadImage(ImageView iv, ViewGroup container, int newPos) {
        Picasso picasso = Picasso.get();

        if (targetHeight == -1) {
            // Without a target height, no photo is requested and the view is not added to the
            // container.
            picasso.load((String) null).into(iv);
        }
        else {
            // Keep the cursor reachable for the image handler while the gallery is shown
            SparseArray<WeakReference<Cursor>> cache = DatabaseImageHandler.cursorCache;
            WeakReference<Cursor> stored = cache.get(restaurantId);

            // The weak entry is only replaced when it is missing or has been cleared, so each page
            // creation refreshes it if needed.
            if (stored == null || stored.get() == null) {
                cache.put(restaurantId, new WeakReference<>(cursor));
            }

            RequestCreator rc = picasso.load(String.format("%s://%s/%s/%s", "alm", "gallery", newPos, restaurantId));

            rc.placeholder(getPlaceholderResId());
            rc.resize(targetWidth, targetHeight);

            if (fit) {
                rc.centerInside();
            }
            else {
                rc.centerCrop();
            }

            rc.onlyScaleDown();
            // Tagging with the cursor lets releaseResources cancel every pending load for this
            // gallery in one call.
            rc.tag(cursor);
            rc.into(iv);

            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        // obj is the view returned by instantiateItem, which isViewFromObject also matches by
        // identity.
        container.removeView((ImageView)obj);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    protected int getPlaceholderResId() {
        return R.drawable.gallery_placeholder;
    }

    public void releaseResources() {
        // The cursor is closed, its cache entry removed and its tagged loads cancelled. The
        // adapter cannot load pages after this.
        cursor.close();
        DatabaseImageHandler.cursorCache.remove(restaurantId);

        Picasso.get().cancelTag(cursor);
    }

    /**
     * Subclasses can supply another view here. The tap listener is attached only if one was set
     * before the page is created.
     */
    protected ImageView createPhotoView(ViewGroup container, int position) {
        PhotoView iv = new PhotoView(container.getContext());

        if (tapListener != null) {
            iv.setOnViewTapListener(tapListener);
        }

        return iv;
    }


    @Override
    public final View instantiateItem(ViewGroup container, final int position) {
        ImageView child = createPhotoView(container, position);
        loadImage(child, container, position);

        return child;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }
}
