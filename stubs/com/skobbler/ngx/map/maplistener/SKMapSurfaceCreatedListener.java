/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): told when a holder's map
 * surface exists.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKMapViewHolder;

public interface SKMapSurfaceCreatedListener {
    void onSurfaceCreated(SKMapViewHolder holder);
}
