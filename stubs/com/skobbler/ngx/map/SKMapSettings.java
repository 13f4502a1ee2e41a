/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): display settings of one map.
 */
package com.skobbler.ngx.map;

public class SKMapSettings {
    private boolean currentPositionShown;

    public void setCurrentPositionShown(boolean shown) {
        currentPositionShown = shown;
    }
}
