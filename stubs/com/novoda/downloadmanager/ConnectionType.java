/*
 * Stand-in for the novoda download manager (stubs/, see README). The networks a download may use.
 */
package com.novoda.downloadmanager;

public enum ConnectionType {
    ALL,
    UNMETERED
}
