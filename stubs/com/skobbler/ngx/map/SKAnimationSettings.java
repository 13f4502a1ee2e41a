/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): how an annotation appears.
 */
package com.skobbler.ngx.map;

public class SKAnimationSettings {
    public static final int ANIMATION_NONE = 0;
}
