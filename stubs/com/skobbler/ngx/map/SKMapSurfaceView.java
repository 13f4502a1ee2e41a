/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): one map. It holds the
 * annotations, centre, zoom and current position it is given and moves at once where the SDK would
 * animate; it draws nothing. It places coordinates on the view with the Web Mercator projection of
 * 256-pixel tiles, so a single tap on an annotation shown at the current zoom selects it, and any
 * other tap, double tap or long press goes to the holder's tap listener. The app may call it from a
 * background thread, so its state is guarded.
 */
package com.skobbler.ngx.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SKMapSurfaceView extends View {
    /** How far from an annotation's point a tap still hits it, in dp. */
    private static final float HIT_RADIUS_DP = 24;

    private final SKMapViewHolder holder;
    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final GestureDetector gestures;
    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoom = 1;
    private SKCoordinate currentPosition;
    private boolean currentPositionIconShown;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                SKScreenPoint point = new SKScreenPoint(e.getX(), e.getY());
                SKAnnotation hit = annotationAt(point);
                if (hit != null) {
                    if (holder.annotationListener != null)
                        holder.annotationListener.onAnnotationSelected(hit);
                } else if (holder.tapListener != null) {
                    holder.tapListener.onSingleTap(point);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (holder.tapListener != null)
                    holder.tapListener.onDoubleTap(new SKScreenPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (holder.tapListener != null)
                    holder.tapListener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public synchronized void addAnnotation(SKAnnotation annotation, int animation) {
        annotations.put(annotation.getUniqueID(), annotation);
    }

    /** Redraws an annotation already on the map with its new settings. */
    public synchronized void updateAnnotation(SKAnnotation annotation) {
        if (annotations.containsKey(annotation.getUniqueID()))
            annotations.put(annotation.getUniqueID(), annotation);
    }

    public synchronized void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    /** The annotations on the map, in the order they were added. */
    public synchronized List<SKAnnotation> getAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public synchronized void animateToLocation(SKCoordinate location, int durationMs) {
        center = location;
    }

    public synchronized SKCoordinate getMapCenter() {
        return center;
    }

    public synchronized void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public synchronized void setZoomSmooth(float zoom, int durationMs) {
        this.zoom = zoom;
    }

    public synchronized float getZoomLevel() {
        return zoom;
    }

    public synchronized void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean calculateHeading) {
        currentPosition = position;
    }

    public synchronized void showCurrentPositionIconForCcp(boolean show) {
        currentPositionIconShown = show;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    /** Where a coordinate lies on this view at the current centre and zoom. */
    public synchronized SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
        double[] point = project(coordinate, worldSize);
        double[] middle = project(center, worldSize);
        return new SKScreenPoint((float) (point[0] - middle[0] + getWidth() / 2.0),
                (float) (point[1] - middle[1] + getHeight() / 2.0));
    }

    private static double[] project(SKCoordinate coordinate, double worldSize) {
        double sinLat = Math.sin(Math.toRadians(coordinate.getLatitude()));
        return new double[]{
                (coordinate.getLongitude() + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize};
    }

    /** The nearest annotation shown at this zoom within the hit radius of the point, or null. */
    private synchronized SKAnnotation annotationAt(SKScreenPoint point) {
        float radius = HIT_RADIUS_DP * getResources().getDisplayMetrics().density;
        SKAnnotation nearest = null;
        double best = radius * radius;
        for (SKAnnotation annotation : annotations.values()) {
            if (annotation.getLocation() == null || zoom < annotation.getMininumZoomLevel())
                continue;
            SKScreenPoint at = coordinateToPoint(annotation.getLocation());
            double dx = at.getX() - point.getX(), dy = at.getY() - point.getY();
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                nearest = annotation;
            }
        }
        return nearest;
    }
}
