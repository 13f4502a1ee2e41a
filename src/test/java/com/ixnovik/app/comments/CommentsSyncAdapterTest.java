/*
 * Tests the comment upload path with a fake accounts and comments backend from AccountsFixture and
 * a shadowed AccountManager. sendComment first stores a comment locally, announces it with a
 * save-comments content notification and turns on automatic sync for the account. sync() then
 * binds SyncService, starts the adapter with the system's uid and waits for its finish callback.
 * After that the tests check what reached the fake server, the unsent count in Room and the user
 * and restaurant notifications. Each test signs up "ana" first and clears SyncService's static
 * adapter.
 */
package com.ixnovik.app.comments;

import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.JsonObject;
import com.ixnovik.app.accounts.AccountManagerShadow;
import com.ixnovik.app.accounts.AccountsFixture;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.UserCommentsDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.SampleDatabase;

/** J28: a comment saved while signed in is uploaded when the sync framework runs the adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerShadow.class)
public class CommentsSyncAdapterTest {
    /**
     * Used both in the content URIs that the code notifies and as the sync authority checked with
     * getSyncAutomatically.
     */
    private static final String AUTHORITY = "com.ixnovik.criterion.provider";

    @Rule
    public final AccountsFixture fixture = new AccountsFixture();

    /**
     * The server id returned by signUp; it is stored as the account name and expected as the
     * posted comment's user.
     */
    private String objectId;
    private Account account;

    @Before
    public void signIn() throws Exception {
        // SyncService keeps its adapter in a static that would outlive this test's Application.
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        // The receiver is null because the field is static.
        adapter.set(null, null);
        objectId = fixture.signUp("ana", "ana@mail.example", "secreto123");
        account = fixture.storeAccount("ana", "secreto123");
        // sendComment compares the stored account name with the signed-in account; the third test
        // stores another name so that they differ.
        AppPreferences.setAccountName(objectId);
    }

    private static Comment comment(String content) {
        Comment comment = new Comment();
        comment.restaurantId = SampleDatabase.ROMA;
        comment.content = content;
        comment.rating = new CommentRatings();
        // The ratings are 5, 4 and 3; the food score of 5 is checked again in the restaurant
        // database after upload.
        comment.rating.food = 5;
        comment.rating.service = 4;
        comment.rating.environment = 3;
        return comment;
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Waits at most 10 seconds; a timeout throws TimeoutException, and an exception in the
        // call arrives wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    private int unsent() throws Exception {
        return offMain(() -> UserCommentsDB.getInstance(fixture.app).commentDao().countUnsentByUser(objectId));
    }

    /** Runs the adapter as the sync framework does: bind SyncService, start a sync, wait for it. */
    private void sync() throws Exception {
        // "android.content.SyncAdapter" is the action the sync framework binds a sync adapter
        // service with.
        Intent intent = new Intent("android.content.SyncAdapter");
        // Builds and creates the service, then turns the binder it returns into the adapter
        // interface that the framework calls.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
        CountDownLatch finished = new CountDownLatch(1);
        // Only the system's sync manager may start a sync.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The heartbeat is ignored; only onFinished matters, and it releases the latch.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, AUTHORITY, account, new Bundle());
        // Restores the test's own uid, so later calls are not treated as coming from the system.
        ShadowBinder.setCallingUid(Process.myUid());
        // The adapter's blocking AccountManager calls are answered on the main looper.
        waitFor(() -> finished.getCount() == 0);
    }

    private boolean notified(String uri) {
        List<ShadowContentResolver.NotifiedUri> uris = shadowOf(fixture.app.getContentResolver()).getNotifiedUris();
        // Compares the whole URI, query and fragment included, so result=true and result=false
        // count as different notifications.
        return uris.stream().anyMatch(n -> n.uri.equals(Uri.parse(uri)));
    }

    @Test
    public void savedCommentIsUploadedAndSavedWithTheServersIds() throws Exception {
        // A return of -1 means the comment was kept for upload; the notification then carries the
        // restaurant id as its fragment.
        assertEquals(-1, CommentsSyncAdapter.sendComment(fixture.app, comment("Buena pasta."), false));
        waitFor(() -> notified("content://" + AUTHORITY + "/save-comments?result=true#" + SampleDatabase.ROMA));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // The comment waits in Room as unsent until the adapter runs.
        assertEquals(1, unsent());

        sync();

        // The first comment that the fake comments server received.
        JsonObject posted = fixture.comments.comments().get(0);
        assertEquals(objectId, posted.get("user").getAsString());
        assertEquals("Buena pasta.", posted.get("content").getAsString());
        // The comment's title is the restaurant's name, looked up from the restaurant database.
        assertEquals(RestaurantDatabase.getRestaurantName(SampleDatabase.ROMA), posted.get("title").getAsString());
        assertEquals(0, unsent());
        Cursor saved = RestaurantDatabase.getCommentsForRestaurant(SampleDatabase.ROMA);
        assertTrue(saved.moveToFirst());
        // After upload, the local copy is saved under the id that the server gave it.
        assertEquals(posted.get("id").getAsLong(), saved.getLong(saved.getColumnIndex("_id")));
        assertEquals(5, saved.getInt(saved.getColumnIndex("food")));
        saved.close();
        // The uploaded comment's ratings count toward ROMA's rating count, which goes to 1.
        assertEquals(1, RestaurantDatabase.getRestaurantDetails(SampleDatabase.ROMA).ratingCount);
        assertTrue(notified("content://" + AUTHORITY + "/restaurant?result=true#" + SampleDatabase.ROMA));
        assertTrue(notified("content://" + AUTHORITY + "/user?result=true#" + objectId));
    }

    @Test
    public void rejectedSessionIsInvalidatedAndTheCommentStaysUnsent() throws Exception {
        // A revoked "Full access" token makes the server reject the session during sync.
        AccountManager.get(fixture.app).setAuthToken(account, "Full access", "r:revoked");
        CommentsSyncAdapter.sendComment(fixture.app, comment("Buena pasta."), false);
        waitFor(() -> notified("content://" + AUTHORITY + "/save-comments?result=true#" + SampleDatabase.ROMA));

        sync();

        assertTrue(fixture.comments.comments().isEmpty());
        // The rejected token is removed from the account, so peekAuthToken finds none afterwards.
        assertNull(AccountManager.get(fixture.app).peekAuthToken(account, "Full access"));
        assertEquals(1, unsent());
        // The user is notified with result=false, and the comment is neither posted nor marked as
        // sent.
        assertTrue(notified("content://" + AUTHORITY + "/user?result=false#" + objectId));
    }

    @Test
    public void withoutAnAccountTheCommentIsRefusedUnlessKeptAnonymously() throws Exception {
        AppPreferences.setAccountName("someone-else");

        // With the account name not matching, a normal comment is refused with 2, while the
        // anonymous one is accepted with -1.
        assertEquals(2, CommentsSyncAdapter.sendComment(fixture.app, comment("Sin cuenta."), false));
        assertEquals(-1, CommentsSyncAdapter.sendComment(fixture.app, comment("Anónimo."), true));
        CommentDao dao = UserCommentsDB.getInstance(fixture.app).commentDao();
        // Room writes the comment off the main thread, so the test polls until the count reaches
        // 1.
        waitFor(() -> {
            try {
                return offMain(dao::countComments) == 1;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so any failure from offMain is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
        assertEquals("Anónimo.", offMain(() -> dao.findAnonymousByRestaurant(SampleDatabase.ROMA)).content);
        // An anonymous comment does not turn on automatic sync for the account.
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }
}
