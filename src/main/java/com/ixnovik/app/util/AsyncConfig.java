/*
 * Mutable global settings: a serial flag, and an executor that defaults to AsyncTask's thread
 * pool.
 */
package com.ixnovik.app.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyncConfig {

    public static boolean forceSerial = false;
    public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
}
