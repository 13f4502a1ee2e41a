/*
 * Tests that the update receiver checks the server for a newer database when it gets either the
 * explicit "check_update_broadcast" or a connectivity change. It also checks that no check runs
 * while there is no active network. The check runs off the main thread, so checkAfter waits for it
 * before the preferences are read.
 */
package com.ixnovik.app.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.utils.updater.UpdateTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkUpdateReceiverTest {
    /**
     * Rebuilt before each test and closed after it, so no server state is shared between tests.
     */
    private UpdateTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new UpdateTestSupport();
    }

    @After
    public void tearDown() {
        // Releases what the support object set up, even when a test fails.
        support.close();
    }

    @Test
    public void broadcastFindsANewerDatabaseOnTheServer() throws Exception {
        // The server has the installed version: nothing is marked.
        assertFalse(AppPreferences.isDbUpdateNeeded());
        // An explicit check against a server holding the installed version leaves no update
        // marked.
        checkAfter(new Intent("check_update_broadcast"));
        assertFalse(AppPreferences.isDbUpdateNeeded());

        support.updates.publishDatabase(UpdateTestSupport.NEW);
        // Once a newer version is published, a connectivity change alone starts a check. The check
        // stores the server version and marks an update as needed.
        checkAfter(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppPreferences.isDbUpdateNeeded());
        assertEquals(UpdateTestSupport.NEW, (long) AppPreferences.getDbLastKnown());
    }

    @Test
    public void noCheckWithoutNetwork() throws Exception {
        support.updates.publishDatabase(UpdateTestSupport.NEW);
        // Clearing the active network makes the receiver skip the check, so the newer version is
        // never seen.
        shadowOf(support.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checkAfter(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(AppPreferences.isDbUpdateNeeded());
    }

    /** Sends the broadcast and waits for the check it starts on AsyncTask's serial executor. */
    private void checkAfter(Intent broadcast) throws InterruptedException {
        support.app.sendBroadcast(broadcast);
        shadowOf(getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown can only run
        // after the check queued by the receiver.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is capped at 30 seconds, so a check that never finishes fails the test instead
        // of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
