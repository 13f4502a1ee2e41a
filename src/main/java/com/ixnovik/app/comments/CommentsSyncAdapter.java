/*
 * Saves user comments locally and uploads them through Android's sync framework. sendComment
 * stores or updates the comment with sent set to 0 on a background executor, then requests a sync
 * for the current account. onPerformSync reads that user's unsent comments, groups them by
 * restaurant and runs one CommentUploadTask per group in parallel, waiting for all of them. Each
 * task posts its comments with an account-manager auth token, marks them sent, stores the server's
 * reply and refreshes the restaurant's ratings. Changes are announced on content URIs under one
 * provider authority, with the restaurant or user id in the fragment and a result query parameter.
 */
package com.ixnovik.app.comments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnovik.app.accounts.AccountLookup;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.custom.MultiValueMap;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.UserCommentsDB;
import com.ixnovik.app.gson.exclusion.GsonFactory;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.AsyncConfig;
import com.ixnovik.app.util.NetworkUtils;
import com.ixnovik.app.util.Result;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CommentsSyncAdapter extends AbstractThreadedSyncAdapter
{
  /**
   * Uploads every pending comment of one restaurant on a pool thread. It is static, so it carries
   * its own context, account, DAO and Gson instead of reaching into the adapter.
   */
  private static class CommentUploadTask extends android.os.AsyncTask<Void,Void,Void>
  {
    final long restaurantId;
    final LinkedList<Comment> comments;
    final Context context;
    final Account account;
    final UserAccount session;
    final AccountManager accountManager;
    final CommentDao commentDao;
    final Gson gson;

    CommentUploadTask(long restaurantId, LinkedList<Comment> comments, Context context, Account account, UserAccount session, AccountManager accountManager, CommentDao commentDao, Gson gson)
    {
      this.restaurantId = restaurantId;
      this.comments = comments;
      this.context = context;
      this.account = account;
      this.session = session;
      this.accountManager = accountManager;
      this.commentDao = commentDao;
      this.gson = gson;
    }

    @Override protected Void doInBackground(Void... voids)
    {
      // Comments are sent one after another; a null reply leaves that comment unsent, so the next
      // sync's query picks it up again.
      for (Comment c : comments)
      {
        @Nullable
        Comment response = sendCommentWithToken(context, accountManager, account, c, gson);
        if (response != null)
        {
          // Marks sent by the comment's restaurant id, before the reply is stored.
          commentDao.markSent(c.restaurantId);

          // The server reply is stored in place of the local comment, but it keeps the local
          // rating, whose commentId becomes the server's ratingId, plus the session account and
          // restaurant id, so the stored row is tied to this user and restaurant.
          response.rating = c.rating;
          response.account = session;
          response.rating.commentId = response.ratingId;
          response.restaurantId = c.restaurantId;

          RestaurantDatabase.insertComment(response);
        }
      }

      // Runs once per restaurant after the whole list, even when every send failed; observers are
      // only notified when the refresh reports true.
      if (RestaurantDatabase.refreshRestaurantRatings(restaurantId))
      {
        context.getContentResolver().notifyChange(restaurantChangeUri(restaurantId), null, false);
      }

      return null;
    }
  }

  public CommentsSyncAdapter(Context context, boolean autoInitialize)
  {
    super(context, autoInitialize);
  }

  private static Request.Builder buildRequest(@NonNull String host, @NonNull Comment comment, @Nullable Gson gson)
  {
    gson = gson == null ? GsonFactory.create() : gson;
    Request.Builder request = new Request.Builder();
    request.url(String.format(Locale.US, "%s/api/comments/%s/?thread=%s&title=%s", host, Uri.encode("ixnovik"), Uri.encode(String.valueOf(comment.restaurantId)), Uri.encode(comment.restaurantName)));
    String commentBody = gson.toJson(comment);
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), commentBody);
    request.post(requestBody);
    return request;
  }

  /**
   * Base URIs for the restaurant, save-comments and user paths; the private change URIs further
   * down use the same paths and add an id fragment and a result query.
   */
  public static Uri getRestaurantUri()
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("restaurant")
      .build();
  }

  public static Uri getSaveCommentsUri()
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("save-comments")
      .build();
  }

  public static Uri getUserUri()
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("user")
      .build();
  }

  /**
   * A null bundle is replaced by manual and expedited extras, so the sync is treated as
   * user-initiated and scheduled ahead of others. Each call also turns on automatic sync for the
   * account on this authority.
   */
  public static void requestCommentSync(Account account, Bundle bundle)
  {
    if (bundle == null)
    {
      bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    }
    ContentResolver.setSyncAutomatically(account, "com.ixnovik.criterion.provider", true);
    ContentResolver.requestSync(account, "com.ixnovik.criterion.provider", bundle);
  }

  // Stores the comment locally and schedules a sync; returns -1, or the lookup error code when no account is available
  public static int sendComment(final Context context, final Comment comment, boolean sendAnyways)
  {
    Account account = null;
    String owner = null;

    // On a lookup error with sendAnyways set, account and owner stay null: the comment is saved as
    // anonymous and no sync is requested.
    Result<Pair<Account, String>, Integer> accountResult = AccountLookup.findCurrentAccount(context);
    if (accountResult.isError())
    {
      if (!sendAnyways) return accountResult.getCode();
    }
    else
    {
      Pair<Account, String> accountData = accountResult.getBody();
      account = accountData.first;
      owner = accountData.second;
    }
    comment.owner = owner;

    // Effectively final copy so the anonymous task below can read the account.
    final Account syncAccount = account;

    AsyncTask<Void,Void,Void> saveCommentTask = new AsyncTask<Void,Void,Void>() {
      @Override protected Void doInBackground(Void... voids)
      {
        // The name is filled in here because buildRequest sends it as the title query parameter.
        comment.restaurantName = RestaurantDatabase.getRestaurantName(comment.restaurantId);

        CommentDao commentDao = UserCommentsDB.getInstance(context).commentDao();

        Comment dbComment;
        // An existing row for the same owner and restaurant (or the anonymous one when owner is
        // null) decides between insert and update, which keeps one stored comment per owner and
        // restaurant.
        if (comment.owner == null)
        {
          dbComment = commentDao.findAnonymousByRestaurant(comment.restaurantId);
        }
        else
        {
          dbComment = commentDao.findByUserAndRestaurant(comment.owner, comment.restaurantId);
        }

        // Reset on every save so an edited comment counts as unsent and is uploaded again by the
        // next sync.
        comment.sent = 0;

        if (dbComment == null)
        {
          commentDao.insertAll(comment);
        }
        else
        {
          commentDao.update(comment);
        }

        if (syncAccount != null)
        {
          requestCommentSync(syncAccount, null);
        }

        // Notifies with the restaurant id as fragment whether or not a sync was requested.
        context.getContentResolver().notifyChange(saveCommentsChangeUri(comment.restaurantId), null, false);
        return null;
      }
    };
    saveCommentTask.executeOnExecutor(AsyncConfig.executor, new Void[0]);

    // In serial mode the caller blocks until the save task has finished; any failure is only
    // printed.
    if (AsyncConfig.forceSerial)
    {
      try
      {
        saveCommentTask.get();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return -1;
  }

  /**
   * Returns a function from auth token to the server's parsed Comment, or null on a non-2xx
   * status, a missing body or any exception. The host setting is read once, when the function is
   * created, and a 403 passes the token to invalidator.
   */
  private static AppUtils.Mapper<String,Comment> createCriterionCall(@NonNull Context context, @NonNull Comment comment, @Nullable Gson gson, @NonNull final AppUtils.Consumer<String> invalidator)
  {
    gson = gson == null ? GsonFactory.create() : gson;
    final Gson finalGson = gson;
    // Setting comments_server, defaulting to the comments API host.
    final String host = AppPreferences.getServerSetting(context, "comments_server", "https://comments-dev.example");

    return authToken -> {
      Request.Builder request = buildRequest(host, comment, finalGson);
      // The header value is "PARSE " followed by the token.
      request.addHeader("Authorization", "PARSE " + authToken);

      Response response = null;
      ResponseBody responseBody = null;

      try
      {
        response = NetworkUtils.createHttpClient().newCall(request.build()).execute();

        if (!response.isSuccessful())
        {
          // A rejected token is invalidated so the next sync fetches a fresh one
          if (response.code() == 403)
          {
            invalidator.accept(authToken);
          }
          Log.e("sendCommentCriterion", "Push fail");
          return null;
        }

        responseBody = response.body();
        if (responseBody == null)
        {
          return null;
        }

        // Parsed straight from the stream, before the finally block closes the body; reading after
        // close would fail.
        return finalGson.fromJson(responseBody.charStream(), Comment.class);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Runs after the return value has been computed, so the body and response are closed on
        // success and failure alike.
        if (responseBody != null)
        {
          responseBody.close();
        }

        if (response != null)
        {
          response.close();
        }
      }

      return null;
    };
  }

  /**
   * Called from CommentUploadTask.doInBackground because blockingGetAuthToken blocks the thread.
   * With notifyAuthFailure true the account manager may post a notification when credentials are
   * needed. A null or empty token is invalidated and gives null; auth and I/O exceptions are
   * printed and also give null.
   */
  private static Comment sendCommentWithToken(Context context, final AccountManager accountManager, Account account, Comment comment, @Nullable Gson gson)
  {
    AppUtils.Mapper<String,Comment> criterionCall = createCriterionCall(context, comment, gson, authToken -> accountManager.invalidateAuthToken("com.ixnovik.criterion", authToken));

    String authToken;
    try
    {
      authToken = accountManager.blockingGetAuthToken(account, "Full access", true);
      if (authToken == null || TextUtils.isEmpty(authToken))
      {
        accountManager.invalidateAuthToken("com.ixnovik.criterion", authToken);
        return null;
      }
      Log.e("CommentsSyncAdapter", "Sending");
      return criterionCall.apply(authToken);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (AuthenticatorException e)
    {
      e.printStackTrace();
    }
    catch (OperationCanceledException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  private static Uri restaurantChangeUri(long restaurantId)
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("restaurant")
      .fragment(String.valueOf(restaurantId))
      .appendQueryParameter("result", String.valueOf(true))
      .build();
  }

  private static Uri saveCommentsChangeUri(long restaurantId)
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("save-comments")
      .fragment(String.valueOf(restaurantId))
      .appendQueryParameter("result", String.valueOf(true))
      .build();
  }

  private static Uri userChangeUri(String userId, boolean result)
  {
    return new Uri.Builder()
      .scheme("content")
      .authority("com.ixnovik.criterion.provider")
      .path("user")
      .fragment(userId)
      .appendQueryParameter("result", String.valueOf(result))
      .build();
  }

  @Override public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult)
  {
    AccountManager accountManager = AccountManager.get(getContext());
    // The account's objectId selects which unsent comments belong to this sync, both before and
    // after uploading.
    UserAccount userAccount = UserAccount.fromAccountManager(accountManager, account);

    CommentDao commentDao = UserCommentsDB.getInstance(getContext()).commentDao();

    // If the restaurant database cannot be opened, nothing is uploaded and the sync is recorded as
    // an I/O error in syncResult.
    if (RestaurantDatabase.initDatabase(getContext()))
    {
      List<Comment> unsentComments = commentDao.getUnsentByUser(userAccount.objectId);
      // Nothing pending: the result is cleared and no user change is announced.
      if (unsentComments.isEmpty())
      {
        syncResult.clear();
        return;
      }

      // One upload task per restaurant
      MultiValueMap<Long,Comment> subTasks = new MultiValueMap<>();
      for (Comment c : unsentComments)
      {
        subTasks.put(c.restaurantId, c);
      }

      final Gson gson = GsonFactory.create();

      LinkedList<CommentUploadTask> commentTasks = new LinkedList<>();
      // Tasks run on the shared thread pool, so restaurants upload in parallel; push adds at the
      // head, which only changes the order they are awaited.
      for (Map.Entry<Long,LinkedList<Comment>> restaurantComments : subTasks.entriesOfLists())
      {
        CommentUploadTask t = new CommentUploadTask(restaurantComments.getKey(), restaurantComments.getValue(), getContext(), account, userAccount, accountManager, commentDao, gson);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        commentTasks.push(t);
      }

      // Blocks the sync thread until every task has finished; execution and interrupt errors are
      // printed and ignored.
      for (CommentUploadTask uploadTask : commentTasks)
      {
        try
        {
          uploadTask.get();
        }
        catch (ExecutionException e)
        {
          e.printStackTrace();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }

      // Success is judged by re-querying: only when no unsent comments remain is the result
      // cleared; the user URI is notified either way with that outcome.
      unsentComments = commentDao.getUnsentByUser(userAccount.objectId);

      boolean success = unsentComments.isEmpty();
      if (success)
      {
        syncResult.clear();
      }

      getContext().getContentResolver().notifyChange(userChangeUri(userAccount.objectId, success), null, false);
    }
    else
    {
      syncResult.stats.numIoExceptions++;
    }
  }
}
