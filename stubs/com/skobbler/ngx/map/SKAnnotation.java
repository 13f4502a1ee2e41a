/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): a marker on the map, known
 * by its unique id.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {
    private final int uniqueId;
    private SKCoordinate location;
    private int minimumZoomLevel;
    private int annotationType;

    public SKAnnotation(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueID() {
        return uniqueId;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    /** Below this zoom level the annotation is not shown (the SDK's own spelling). */
    public void setMininumZoomLevel(int level) {
        this.minimumZoomLevel = level;
    }

    public int getMininumZoomLevel() {
        return minimumZoomLevel;
    }

    /** The look of the marker: one of the SDK's annotation types. */
    public void setAnnotationType(int type) {
        this.annotationType = type;
    }

    public int getAnnotationType() {
        return annotationType;
    }
}
