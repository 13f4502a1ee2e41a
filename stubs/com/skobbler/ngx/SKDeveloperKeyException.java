/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): thrown by initializeSKMaps
 * when the SDK has no valid developer key.
 */
package com.skobbler.ngx;

public class SKDeveloperKeyException extends RuntimeException {
    public SKDeveloperKeyException(String message) {
        super(message);
    }
}
