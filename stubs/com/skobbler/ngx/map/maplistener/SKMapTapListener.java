/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): taps on the map outside the
 * annotations.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapTapListener {
    void onSingleTap(SKScreenPoint point);

    void onDoubleTap(SKScreenPoint point);

    void onLongPress(SKScreenPoint point);
}
