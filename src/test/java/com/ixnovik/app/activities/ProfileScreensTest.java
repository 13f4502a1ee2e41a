/*
 * Covers the screens opened from a restaurant page and from the drawer: gallery, campaign banner,
 * menu, info, comments, comment writing, offers and my places, each built by Robolectric over the
 * English sample database that openSample prepares before every test. Most are started with a
 * restaurantId extra through open, while the comment writer takes a long restaurant_id. Comments
 * that the writer stores go to the Room database UserCommentsDB; saved polls it from a fresh
 * thread, since Room rejects queries on the main thread, and tearDown closes that instance after
 * each test. Several helpers come from RestaurantActivityTest.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.findText;
import static com.ixnovik.app.activities.RestaurantActivityTest.openSample;
import static com.ixnovik.app.activities.RestaurantActivityTest.started;
import static com.ixnovik.app.activities.RestaurantActivityTest.storeRomasFirstComment;
import static com.ixnovik.app.activities.RestaurantActivityTest.text;
import static com.ixnovik.app.activities.RestaurantActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.comments.CommentDao;
import com.ixnovik.app.custom.FontTabLayout;
import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.PreferencesStore;
import com.ixnovik.app.database.UserCommentsDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import standin.SampleDatabase;

/** J11, J14–J19: the screens that the restaurant page and the drawer open (sample database, English). */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // openSample returns the application after preparing the sample database.
        app = openSample();
    }

    @After
    public void tearDown() {
        UserCommentsDB.getInstance(app).close();
    }

    private <T extends Activity> T open(Class<T> screen, int restaurantId) {
        Intent intent = new Intent(app, screen).putExtra("restaurantId", restaurantId);
        // setup runs create, start and resume, so the screen is shown before the test reads its
        // views.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the comment that the screen saves in the background (Room refuses the main thread). */
    private Comment saved(Function<CommentDao, Comment> query) {
        Comment[] found = new Comment[1];
        // Each poll runs the query on a new thread and waits up to 10 seconds; a query that throws
        // becomes an AssertionError and ends the wait, while a null result polls again.
        waitFor(() -> {
            FutureTask<Comment> task = new FutureTask<>(() -> query.apply(UserCommentsDB.getInstance(app).commentDao()));
            new Thread(task).start();
            try {
                found[0] = task.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void galleryOpensAtThePictureWithItsDescriptionAndSharesIt() {
        // pictId picks the picture the pager opens at, here the one described as Terrace.
        Intent intent = new Intent(app, GalleryActivity.class)
                .putExtra("restaurantId", SampleDatabase.ESQUINA).putExtra("pictId", 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);
        waitFor(() -> pager.getAdapter() != null);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Terrace", text(gallery, R.id.gallery_image_description));
        gallery.findViewById(R.id.gallery_share_button).performClick();
        Intent share = started(app);
        // The shared text is the picture's description, then ", at " and the restaurant's name;
        // the picture itself goes as a stream.
        assertEquals("Terrace, at La Esquina Azul", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anEmailCampaignBannerWritesToItsAddress() throws Exception {
        // The first lambda turns the tip campaign into an email one with an English address; the
        // second deletes the call campaign, so the banner shown is the email one.
        openSample(db -> db.execSQL("UPDATE app_campaigns SET action = 'email', action_value_en = ? WHERE id = ?",
                        new Object[]{"info@example.com", SampleDatabase.TIP_CAMPAIGN}),
                db -> db.execSQL("DELETE FROM app_campaigns WHERE id = ?", new Object[]{SampleDatabase.CALL_CAMPAIGN}));
        open(InfoActivity.class, SampleDatabase.ESQUINA).findViewById(R.id.campaign_image).performClick();
        Intent mail = started(app);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The address is the scheme-specific part of a mailto URI sent with ACTION_SENDTO.
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void menuShowsEachCategoryWithItsPricesAndTheDescription() {
        MenuActivity menu = open(MenuActivity.class, SampleDatabase.ESQUINA);
        ExpandableListView list = menu.findViewById(R.id.menu_expandable_listview);

        // the first category open, the second closed
        assertEquals("4.50", findPrice(list, "Fish soup"));
        assertEquals("3.00", findPrice(list, "Fried plantains"));
        assertNotNull(findText(list, "Main courses"));
        assertNull(findText(list, "Lobster"));
        assertEquals("* House menu", text(menu, R.id.restaurant_menu_description_textview));
    }

    private static String findPrice(View list, String dish) {
        // From the dish's text the search climbs through parent views until it reaches the one
        // holding the price, since the text and price may sit at different depths of the row.
        View row = (View) findText(list, dish).getParent();
        while (row.findViewById(R.id.menu_food_price_textview) == null) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.menu_food_price_textview)).getText().toString();
    }

    @Test
    public void infoShowsTheContactRowsAndMailsTheFirstAddressWithTheOthersInCopy() {
        InfoActivity info = open(InfoActivity.class, SampleDatabase.ESQUINA);

        assertNotNull(findText(info.findViewById(R.id.restaurant_more_info_servicetype), "Reservations"));
        assertNotNull(findText(info.findViewById(R.id.restaurant_more_info_details), "Terrace"));
        assertNotNull(findText(info.findViewById(R.id.restaurant_more_info_paymentoptions), "Cash, Card"));
        assertNotNull(findText(info.findViewById(R.id.restaurant_more_info_group), "Private restaurant"));
        // ESQUINA shows no chef row.
        assertEquals(View.GONE, info.findViewById(R.id.restaurant_more_info_chef).getVisibility());
        // The first contact address goes in the recipient list and the other one in copy.
        info.findViewById(R.id.restaurant_more_info_mail).performClick();
        Intent mail = started(app);
        assertArrayEquals(new String[]{"esquina@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"reservas@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void commentsListTheRestaurantsCommentsAndCountThemInTheTitle() {
        CommentsActivity comments = open(CommentsActivity.class, SampleDatabase.ESQUINA);
        RecyclerView list = comments.findViewById(R.id.comments_listView);
        // Waiting for two items and two laid-out children keeps findText from searching before the
        // rows exist.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        assertEquals("2 Comments", comments.toolbar.title.getText().toString());
        assertNotNull(findText(list, "Muy buena langosta."));
        assertNotNull(findText(list, "Algo lento."));
    }

    private CreateCommentActivity createComment() {
        // This screen takes its restaurant as a long under restaurant_id, unlike the others.
        Intent intent = new Intent(app, CreateCommentActivity.class).putExtra("restaurant_id", (long) SampleDatabase.ROMA);
        return Robolectric.buildActivity(CreateCommentActivity.class, intent).setup().get();
    }

    /** Picks the stars as the user taps them, once the screen has loaded any earlier comment. */
    private static void rate(CreateCommentActivity screen, int food, int service, int atmosphere) {
        StarDisplay total = screen.findViewById(R.id.create_comments_total);
        // The food stars are picked again on each poll until the total moves off 1, so a pick
        // overwritten by the loading of an earlier comment is made again.
        waitFor(() -> {
            ((StarDisplay) screen.findViewById(R.id.create_comments_food)).selectRating(food);
            return total.getRating() != 1f;
        });
        ((StarDisplay) screen.findViewById(R.id.create_comments_service)).selectRating(service);
        ((StarDisplay) screen.findViewById(R.id.create_comments_atmosphere)).selectRating(atmosphere);
    }

    @Test
    public void offlineACommentIsSavedWithItsRatingsAndShowsWhenChangedButAnEmptyTextIsRefused() {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both mobile and Wi-Fi are marked disconnected, so the screen sees no network.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            networks.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        CreateCommentActivity screen = createComment();
        rate(screen, 5, 4, 3);
        // An empty text sets an error on the field and the screen stays open.
        screen.findViewById(R.id.create_comments_send).performClick();
        EditText content = screen.findViewById(R.id.create_comments_content);
        assertEquals("Write your comment", content.getError().toString());
        assertFalse(screen.isFinishing());

        content.setText("Buena pizza");
        screen.findViewById(R.id.create_comments_send).performClick();
        assertEquals("No connection: your comment will be sent later", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Offline, the comment is stored without a user, so it is looked up as the anonymous one
        // for ROMA.
        Comment saved = saved(dao -> dao.findAnonymousByRestaurant(SampleDatabase.ROMA));
        assertEquals("Buena pizza", saved.content);
        assertEquals(Arrays.asList(5, 4, 3), Arrays.asList(saved.rating.food, saved.rating.service, saved.rating.environment));

        CreateCommentActivity again = createComment();
        StarDisplay total = again.findViewById(R.id.create_comments_total);
        // Reopening loads the stored comment: the stars 5, 4 and 3 give a total of 4, and the text
        // comes back.
        waitFor(() -> total.getRating() == 4f);
        assertEquals("Buena pizza", text(again, R.id.create_comments_content));
    }

    @Test
    public void onlineTheChosenAccountGetsTheCommentAndAnUnknownAccountSendsNothing() {
        CreateCommentActivity screen = createComment();
        // Robolectric keeps accounts per context: add it where the screen looks
        AccountManager accounts = AccountManager.get(screen);
        Account account = new Account("ana@example.com", "com.ixnovik.criterion");
        shadowOf(accounts).addAccount(account);
        // The _id_ user data is what becomes the stored account name, "ana-id", after a send.
        accounts.setUserData(account, "_id_", "ana-id");
        accounts.setUserData(account, "_avatar_", "");
        rate(screen, 2, 2, 2);
        ((EditText) screen.findViewById(R.id.create_comments_content)).setText("Fría");
        screen.findViewById(R.id.create_comments_send).performClick();
        // no account is signed in yet: the account chooser opens
        assertEquals(124, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        Intent unknown = new Intent().putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.ixnovik.criterion")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "nobody@example.com");
        // An account name the manager does not hold sends nothing and keeps the screen open.
        screen.onActivityResult(124, Activity.RESULT_OK, unknown);
        assertFalse(screen.isFinishing());

        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        // The known account finishes the screen and stores the comment under its _id_ value.
        screen.onActivityResult(124, Activity.RESULT_OK, chosen);
        assertTrue(screen.isFinishing());
        assertEquals("ana-id", AppPreferences.getAccountName());
        assertEquals("Fría", saved(dao -> dao.findByUserAndRestaurant("ana-id", SampleDatabase.ROMA)).content);
    }

    @Test
    public void offersPreviewShowsTheRestaurantCardAndItsOffers() {
        // The Preview type shows the restaurant card above its offers.
        Intent intent = new Intent(app, OffersActivity.class).putExtra("restaurantId", SampleDatabase.ESQUINA)
                .putExtra("type", "Preview");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
        RecyclerView list = offers.findViewById(R.id.offers_listView);
        // Waiting for at least one item and one laid-out child keeps findText from searching an
        // empty list.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        assertEquals("Offers", offers.toolbar.title.getText().toString());
        assertNotNull(findText(list, "Mojitos 2 for 1"));
        assertEquals("La Esquina Azul", text(offers, R.id.offer_restaurant_name));
        offers.findViewById(R.id.offer_restaurant_info_card).performClick();
        assertEquals(RestaurantActivity.class.getName(), started(app).getComponent().getClassName());
    }

    @Test
    public void myPlacesListsTheSavedPlacesAndFollowsTheLanguage() {
        // ESQUINA is stored as a favourite before the screen opens, so the list holds one row.
        new PreferencesStore(app, "alamesa_places").putIntList("favorite",
                new ArrayList<>(Arrays.asList(SampleDatabase.ESQUINA)));
        MyPlacesActivity places = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        RecyclerView favorites = places.findViewById(R.id.my_places_recycler);
        waitFor(() -> favorites.getAdapter().getItemCount() == 1 && favorites.getChildCount() == 1);
        assertNotNull(findText(favorites, "La Esquina Azul"));

        FontTabLayout tabs = places.findViewById(R.id.my_places_sliding_tabs);
        assertNotNull(findText(tabs, "VISITED"));
        // The open screen follows the language change by itself; the wait lasts until the title is
        // Spanish, and the tab labels are then checked in Spanish too.
        AppPreferences.setLanguage("es");
        waitFor(() -> "Mis lugares".contentEquals(places.toolbar.title.getText()));
        assertNotNull(findText(tabs, "VISITADOS"));
    }

    @Test
    public void commentsStillReloadOnARestaurantChangeAfterTheUserCameBack() {
        // ROMA starts with no comments, so the title first reads "0 Comments".
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("restaurantId", SampleDatabase.ROMA);
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        CommentsActivity comments = controller.get();
        waitFor(() -> "0 Comments".contentEquals(comments.toolbar.title.getText()));
        // A full pause-to-resume cycle checks that coming back to the screen leaves it still
        // listening for changes.
        controller.pause().stop().restart().start().resume();

        storeRomasFirstComment();
        // The change is announced on the provider URI with ROMA's ID in the fragment, which makes
        // the screen reload and count the new comment.
        app.getContentResolver().notifyChange(Uri.parse("content://com.ixnovik.criterion.provider/restaurant?result=true#"
                + SampleDatabase.ROMA), null, false);
        waitFor(() -> "1 Comments".contentEquals(comments.toolbar.title.getText()));
    }
}
