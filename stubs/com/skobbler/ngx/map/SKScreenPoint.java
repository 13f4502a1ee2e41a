/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): a point on the map view, in
 * pixels from its top left corner.
 */
package com.skobbler.ngx.map;

public class SKScreenPoint {
    private final float x;
    private final float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
