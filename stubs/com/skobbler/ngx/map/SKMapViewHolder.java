/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): the view that hosts a map
 * surface. On its first onResume with the SDK initialized it creates the surface and, once the
 * surface is in the window, tells the surface-created listener. It keeps the listeners that the
 * surface calls on taps.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;

public class SKMapViewHolder extends FrameLayout {
    private SKMapSurfaceView surfaceView;
    private SKMapSurfaceCreatedListener surfaceCreatedListener;
    SKMapTapListener tapListener;
    SKAnnotationListener annotationListener;

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null until the surface exists. */
    public SKMapSurfaceView getMapSurfaceView() {
        return surfaceView;
    }

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
    }

    public void setMapTapListener(SKMapTapListener listener) {
        tapListener = listener;
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        annotationListener = listener;
    }

    public void onResume() {
        if (surfaceView != null || !SKMaps.getInstance().isSKMapsInitialized())
            return;
        surfaceView = new SKMapSurfaceView(getContext(), this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.post(() -> {
            if (surfaceCreatedListener != null)
                surfaceCreatedListener.onSurfaceCreated(this);
        });
    }

    public void onPause() {
    }
}
