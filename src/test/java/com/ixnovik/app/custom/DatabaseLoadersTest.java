/*
 * Tests two parts the screens read the restaurant database through. The first test shows that
 * loaders started, stopped and started again still react once to each "db_changed" broadcast, and
 * not at all after reset(). The second test shows that DatabaseImageHandler, called from eight
 * threads at once, returns for every gallery position the same bytes as the gallery cursor. Both
 * open the sample database in Spanish first.
 */
package com.ixnovik.app.custom;

import static android.os.Looper.getMainLooper;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.SampleDatabase.ESQUINA;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.database.RestaurantDatabase;
import com.squareup.picasso.Request;

import net.sqlcipher.Cursor;

import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The loaders and the image handler that the screens read the restaurant database through. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseLoadersTest {

    /**
     * Shared by both loaders in the first test; each loader adds one before passing the change on
     * to super.
     */
    private int changes;

    @Test
    public void loadersShownAgainKeepOneReceiverAndDropItOnReset() {
        openSampleDatabase("es");
        Application app = RuntimeEnvironment.getApplication();
        ObservingCursorLoader places = new ObservingCursorLoader(app) {
            @Override
            public Cursor query() {
                return RestaurantDatabase.searchRestaurants();
            }

            @Override
            public void onContentChanged() {
                changes++;
                super.onContentChanged();
            }
        };
        // ObservingCursorLoader takes its filter through setContentFilter, while
        // DatabaseCursorLoader below uses setIntentFilter.
        places.setContentFilter(new IntentFilter("db_changed"));
        DatabaseCursorLoader discover = new DatabaseCursorLoader(app) {
            @Override
            public void onContentChanged() {
                changes++;
                super.onContentChanged();
            }
        };
        discover.setIntentFilter(new IntentFilter("db_changed"));

        // each screen is shown, left, shown again and left again
        startTwice(places);
        startTwice(discover);
        // One broadcast on the local broadcast manager reaches both loaders.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("db_changed"));
        shadowOf(getMainLooper()).idle();
        // 2 means one receiver per loader; a second receiver added by the repeated start would
        // make the count 3 or 4.
        assertEquals(2, changes);

        places.reset();
        discover.reset();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("db_changed"));
        shadowOf(getMainLooper()).idle();
        // After reset() neither loader reacts, so the count stays at 2.
        assertEquals(2, changes);
    }

    private static <D> void startTwice(Loader<D> loader) {
        List<D> results = new ArrayList<>();
        // Each loader gets one listener with id 0, which collects every result it delivers.
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        // The first start waits for a result, so the load has finished before the stop and restart
        // happen.
        waitFor(() -> !results.isEmpty());
        loader.stopLoading();
        // The second start and stop happen without waiting, as when a screen is shown again and
        // left quickly.
        loader.startLoading();
        loader.stopLoading();
    }

    @Test
    public void galleryImagesOfOnePlaceLoadedTogetherAreEachTheirOwn() throws Exception {
        openSampleDatabase("es");
        android.database.Cursor gallery = RestaurantDatabase.getGalleryItems(ESQUINA);
        List<byte[]> expected = new ArrayList<>();
        while (gallery.moveToNext()) expected.add(gallery.getBlob(1));
        gallery.close();
        DatabaseImageHandler handler = new DatabaseImageHandler();

        // Picasso runs its loads on several threads
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> loads = new ArrayList<>();
        for (int i = 0; i < 4000; i++) {
            // Positions cycle through the gallery; with 3 images, load 7 asks for position 1.
            int position = i % expected.size();
            loads.add(threads.submit(() -> {
                // The URI names the gallery position and the restaurant id; the handler reads
                // these to find the row.
                Request request = new Request.Builder(Uri.parse("alm://gallery/" + position + "/" + ESQUINA)).build();
                // Reads the whole source and compares it byte for byte with that position's blob.
                assertArrayEquals(expected.get(position), Okio.buffer(handler.load(request, 0).getSource()).readByteArray());
                return null;
            }));
        }
        // get() rethrows a failed assertion from any thread as an ExecutionException, which fails
        // the test.
        for (Future<?> load : loads) load.get();
        threads.shutdown();
    }
}
