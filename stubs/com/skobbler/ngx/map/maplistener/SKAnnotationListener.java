/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): taps on an annotation.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKAnnotation;

public interface SKAnnotationListener {
    void onAnnotationSelected(SKAnnotation annotation);
}
