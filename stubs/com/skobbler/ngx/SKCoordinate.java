/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): a latitude and longitude in
 * degrees.
 */
package com.skobbler.ngx;

public class SKCoordinate {
    private final double latitude;
    private final double longitude;

    public SKCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
