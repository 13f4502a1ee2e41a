/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): where the SDK keeps its map
 * resources, and how it may reach the network.
 */
package com.skobbler.ngx;

public class SKMapsInitSettings {
    private String mapResourcesPath;
    private String preinstalledMapsPath;
    private int connectivityMode;

    public void setMapResourcesPath(String path) {
        mapResourcesPath = path;
    }

    public void setPreinstalledMapsPath(String path) {
        preinstalledMapsPath = path;
    }

    public void setConnectivityMode(int mode) {
        connectivityMode = mode;
    }
}
