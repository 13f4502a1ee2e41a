package com.ixnovik.app;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part that Robolectric leaves out: an Android process always has a default uncaught
 * exception handler (the runtime's, which logs and ends the process), and ACRA.init, run by
 * AlaMesaApplication.attachBaseContext, wraps it and fails when there is none. This one only
 * prints, as the JVM would without a handler. Loaded by Robolectric through
 * META-INF/services before each test creates the Application.
 */
public class HostExceptionHandler implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("Exception in thread \"" + thread.getName() + "\"");
                e.printStackTrace();
            });
    }
}
