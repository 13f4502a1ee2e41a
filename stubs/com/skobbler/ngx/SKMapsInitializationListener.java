/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): told when initialization ends.
 */
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean success);
}
