/*
 * Robolectric tests of RestaurantActivity against the sample database in English. setUp gives FARO
 * four phone numbers and removes the call campaign, then each test opens a page through open,
 * clicks its views and checks their texts, colours, visibility and the intents they start. Work
 * that ends on other threads is awaited with waitFor, which runs the main looper's queue between
 * polls. The static helpers openSample, started and storeRomasFirstComment are also called from
 * SettingsActivityTest. tearDown closes the user comments database singleton so that the next test
 * does not inherit its connection.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixnovik.app.R;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.comments.CommentRatings;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.PreferencesStore;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.UserCommentsDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.SampleDatabase;

/** J13, the restaurant page, on the sample database in English (ESQUINA has it all, ROMA little). */
@RunWith(RobolectricTestRunner.class)
public class RestaurantActivityTest {
    /**
     * Set in setUp; used to build intents, read the activities started and close the comments
     * database.
     */
    private Application app;

    /** A fresh process, English, and the sample database, with the given changes, made active. */
    @SafeVarargs
    static Application openSample(Consumer<SQLiteDatabase>... changes) throws Exception {
        // Applies each given change to the sample database and makes the result the active one.
        openSampleDatabase("en", changes);
        // One shared storage, as on a device (Robolectric puts the public folders elsewhere), and
        // FileProvider's roots, which it keeps in a static cache, for this test's folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The field is private, so it is reached by reflection; clearing it makes FileProvider
        // rebuild its roots from this test's folders on next use instead of keeping a previous
        // test's paths.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The application of the running test, on which the database and folders were just set up.
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (loaders, bolts and timers use threads). */
    static void waitFor(BooleanSupplier condition) {
        // A ten second deadline: with a 20 ms sleep per pass, that allows roughly 500 polls before
        // the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks queued on the main thread first, so results posted back from
            // background threads arrive before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails with "timed out" once the deadline passes, instead of looping for ever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
    }

    /**
     * Throws if the id is not in the layout or the view is not a TextView.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The chooser's inner intent, or the intent itself, of the last activity started. */
    /** What the comment sync does once the server has ROMA's first comment. */
    static void storeRomasFirstComment() {
        // Opens the active database file directly in read-write mode and writes the rows a sync
        // would; the thread, rating and comment rows are tied together by the same id, 7.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPreferences.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO thread VALUES (?, ?, ?, ?)", new Object[]{7, SampleDatabase.ROMA, 1, "Trattoria Roma"});
        db.execSQL("INSERT INTO rating VALUES (?, ?, ?, ?)", new Object[]{7, 5, 5, 2});
        db.execSQL("INSERT INTO comment VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{7, 7, 7, "Ana", "2024-06-01 12:00:00", "Buena pizza"});
        // Closed before the test asks RestaurantDatabase to refresh the ratings, so that this
        // connection is not left open.
        db.close();
    }

    static Intent started(Application app) {
        // Each call takes the next intent off the shadow's queue; with none queued this is null
        // and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents sent through a chooser are unwrapped so callers can check the real target,
        // extras and data.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * setup runs create, start and resume, and the idle flushes work the page posted while
     * starting; the controller is returned so a test can later pause, stop and destroy the page.
     */
    private ActivityController<RestaurantActivity> open(int id) {
        Intent intent = new Intent(app, RestaurantActivity.class).putExtra("restaurantId", id);
        ActivityController<RestaurantActivity> controller = Robolectric.buildActivity(RestaurantActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int visibility(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Before
    public void setUp() throws Exception {
        // FARO's phone field holds four comma-separated numbers for the call popup test, and
        // removing the call campaign leaves the tip campaign as the page's banner.
        app = openSample(db -> db.execSQL("UPDATE restaurants SET phone = ? WHERE id = ?",
                        new Object[]{"111, 222, 333, 444", SampleDatabase.FARO}),
                db -> db.execSQL("DELETE FROM app_campaigns WHERE id = ?", new Object[]{SampleDatabase.CALL_CAMPAIGN}));
    }

    @After
    public void tearDown() {
        // Closes the singleton's connection so it does not reach the next test's fresh database.
        UserCommentsDB.getInstance(app).close();
    }

    @Test
    public void thePageShowsTheInfoCardScheduleRatingsAndTheRowsThatApply() {
        // ESQUINA has every part filled in, so every row and card shows.
        RestaurantActivity page = open(SampleDatabase.ESQUINA).get();

        assertEquals("La Esquina Azul", page.toolbar.title.getText().toString());
        assertTrue(text(page, R.id.restaurant_infocard_cuisine_type).endsWith("Cuban, Seafood"));
        assertEquals("Moderate", text(page, R.id.restaurant_infocard_price_deliver));
        assertEquals("Open now", text(page, R.id.restaurant_infocard_schedule_open));
        assertEquals("Monday to Sunday 12:00 to 23:00.\n", text(page, R.id.restaurant_infocard_schedule));
        // average 4.0 of two ratings
        assertTrue(text(page, R.id.restaurant_infocard_rating).endsWith("4.0 {{color:alamesa_disabled;3}}(2)"));
        assertEquals("1/2 >", text(page, R.id.restaurant_pic_count));
        for (int row : new int[]{R.id.restaurant_offers_view_option, R.id.restaurant_gallery_view_option,
                R.id.restaurant_menu_view_option, R.id.restaurant_info_view_option, R.id.restaurant_comment_view_option})
            assertEquals(View.VISIBLE, visibility(page, row));
        assertEquals("2", ((TextView) page.findViewById(R.id.restaurant_comment_view_option)
                .findViewById(R.id.number_option_tv)).getText().toString());

        // the campaign banner (here the tip campaign) shows its tip
        page.findViewById(R.id.campaign_image).performClick();
        // The popup is added after the click has been handled, so the test waits for its text view
        // to exist.
        waitFor(() -> page.findViewById(R.id.alamesa_popup_text) != null);
        assertEquals("Book ahead", text(page, R.id.alamesa_popup_text));

        page.findViewById(R.id.restaurant_comment_view_option).performClick();
        // The comments row opens CommentsActivity with this restaurant's id.
        Intent comments = started(app);
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(SampleDatabase.ESQUINA, comments.getIntExtra("restaurantId", -1));

        // ROMA has no pictures, offers, comments or ratings, so those rows are hidden and the map
        // is disabled.
        RestaurantActivity roma = open(SampleDatabase.ROMA).get();
        assertEquals("Closed now", text(roma, R.id.restaurant_infocard_schedule_open));
        for (int hidden : new int[]{R.id.restaurant_gallery_view_option, R.id.restaurant_offers_view_option,
                R.id.restaurant_comment_view_option, R.id.restaurant_infocard_rating})
            assertEquals(View.GONE, visibility(roma, hidden));
        assertFalse(roma.findViewById(R.id.restaurant_infocard_map).isEnabled());
    }

    @Test
    public void theCallPopupListsUpToThreeNumbersAndDialsThePickedOne() {
        // ESQUINA has two numbers, so only the first two buttons are filled and the third is
        // hidden.
        RestaurantActivity page = open(SampleDatabase.ESQUINA).get();
        page.findViewById(R.id.restaurant_infocard_call).performClick();
        assertEquals(View.VISIBLE, visibility(page, R.id.restaurant_call_popup));
        assertEquals("7 8301234", text(page, R.id.restaurant_phone1_button));
        assertEquals("7 8305678", text(page, R.id.restaurant_phone2_button));
        assertEquals(View.GONE, visibility(page, R.id.restaurant_phone3_button));
        page.findViewById(R.id.restaurant_phone2_button).performClick();
        // The picked button's label goes into the tel: URI as shown, space included.
        assertEquals(Uri.parse("tel:7 8305678"), started(app).getData());

        // four numbers: the three buttons are used
        RestaurantActivity faro = open(SampleDatabase.FARO).get();
        // Of FARO's four numbers only three fit, one on each button.
        assertEquals(View.VISIBLE, visibility(faro, R.id.restaurant_phone3_button));

        RestaurantActivity cerrado = open(SampleDatabase.CERRADO).get();
        // CERRADO has no phone: the call button is disabled and says so.
        assertFalse(cerrado.findViewById(R.id.restaurant_infocard_call).isEnabled());
        assertTrue(text(cerrado, R.id.restaurant_infocard_call).endsWith("No phone"));
    }

    @Test
    public void savedListsAndNotesPersistAndShareOffersTheImageAndText() throws Exception {
        // The controller is kept so the page can be destroyed before reopening it.
        ActivityController<RestaurantActivity> controller = open(SampleDatabase.ESQUINA);
        RestaurantActivity page = controller.get();
        page.toolbar.bookmarkButton.performClick();
        assertEquals(View.VISIBLE, visibility(page, R.id.restaurant_save_popup));
        // One click turns favourites on; the wish button is clicked twice, which leaves the
        // "planned" list without the place.
        page.findViewById(R.id.restaurant_store_fav_button).performClick();
        page.findViewById(R.id.restaurant_store_wish_button).performClick();
        page.findViewById(R.id.restaurant_store_wish_button).performClick();
        ((EditText) page.findViewById(R.id.restaurant_personal_notes)).setText("Ask for the lobster");
        // The same store the page writes its lists and notes into, read here directly.
        PreferencesStore lists = new PreferencesStore(app, "alamesa_places");
        // saved 300 ms after the last keystroke
        waitFor(() -> "Ask for the lobster".equals(lists.getString("1")));
        assertTrue(lists.getIntList("favorite").contains(SampleDatabase.ESQUINA));
        assertFalse(lists.getIntList("planned").contains(SampleDatabase.ESQUINA));

        page.toolbar.shareButton.performClick();
        Intent share = started(app);
        assertEquals("I recommend La Esquina Azul, at Calle 23 No. 101, Vedado", share.getStringExtra(Intent.EXTRA_TEXT));
        // The picture is shared as a content URI from the app's own provider.
        assertEquals("com.ixnovik.app", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // Destroying the page and opening a new one shows that the note and the lists come back
        // from storage.
        controller.pause().stop().destroy();

        RestaurantActivity again = open(SampleDatabase.ESQUINA).get();
        assertEquals("Ask for the lobster", text(again, R.id.restaurant_personal_notes));
        again.toolbar.bookmarkButton.performClick();
        // the list buttons' label colours: on for favourites, off for the other lists
        assertEquals(app.getColor(R.color.alamesa_offers_title_text), ((TextView) ((ViewGroup) again.findViewById(
                R.id.restaurant_store_fav_button)).getChildAt(1)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.alamesa_disabled), ((TextView) ((ViewGroup) again.findViewById(
                R.id.restaurant_store_wish_button)).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void theUsersOwnRatingAndTheNewRatingsShowOnTheOpenPage() {
        // With no ratings, ROMA's prompt invites a first review.
        RestaurantActivity roma = open(SampleDatabase.ROMA).get();
        waitFor(() -> text(roma, R.id.restaurant_rating_text).equals("Be the first to review"));
        assertEquals(View.GONE, visibility(roma, R.id.restaurant_comment_view_option));
        // Android lets only the UI thread touch views (elsewhere it throws, and the page stops updating)
        List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
        ((TextView) roma.findViewById(R.id.restaurant_rating_text)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records, for each text change, whether it ran on the main looper.
                onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // The user sends a comment: it is saved on the device, and the open page hears of it.
        Comment mine = new Comment();
        mine.restaurantId = SampleDatabase.ROMA;
        mine.content = "Buena pizza";
        mine.rating = new CommentRatings();
        mine.rating.food = 5;
        mine.rating.service = 5;
        mine.rating.environment = 2;
        // Sending stores the comment on the device and tells the open page.
        CommentsSyncAdapter.sendComment(app, mine, true);
        waitFor(() -> text(roma, R.id.restaurant_rating_text).equals("Change your review"));
        // Exactly one change, made on the main thread.
        assertEquals(Collections.singletonList(true), onUiThread);
        // The star display shows the mean of the three ratings: (5 + 5 + 2) / 3 = 4.
        assertEquals(4f, ((StarDisplay) roma.findViewById(R.id.restaurant_create_comment)).getRating(), 0f);

        storeRomasFirstComment();
        // Recomputes ROMA's stored ratings from the rows just written; true when that succeeded.
        assertTrue(RestaurantDatabase.refreshRestaurantRatings(SampleDatabase.ROMA));
        // The page watches this restaurant URI, so this notification makes it reload and show the
        // new comment.
        app.getContentResolver().notifyChange(Uri.parse("content://com.ixnovik.criterion.provider/restaurant?result=true#"
                + SampleDatabase.ROMA), null, false);
        // The reload is asynchronous, so the test waits for the comments row to appear.
        waitFor(() -> roma.findViewById(R.id.restaurant_comment_view_option).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(roma, R.id.restaurant_infocard_rating));
        assertEquals("1", ((TextView) roma.findViewById(R.id.restaurant_comment_view_option)
                .findViewById(R.id.number_option_tv)).getText().toString());
    }
}
