/*
 * Lets the user write or edit a comment with food, service and atmosphere stars for the restaurant
 * whose id arrives as the "restaurant_id" long extra. onCreate loads any stored comment for that
 * restaurant on a Bolts background thread. The result is a Runnable that bindRatings runs on the
 * UI thread to fill the stars and text, and only then attaches the rating listeners, which write
 * into comment.rating and refresh the total. Sending goes through CommentsSyncAdapter.sendComment.
 * Depending on its result, the activity closes, resends, or launches an account chooser whose
 * result is handled in onActivityResult.
 */
package com.ixnovik.app.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.AccountLookup;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.comments.CommentRatings;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.UserCommentsDB;
import com.ixnovik.app.util.CrashReporter;
import com.ixnovik.app.util.NetworkUtils;
import com.ixnovik.app.util.Result;
import com.ixnovik.app.util.UserAccountPicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import bolts.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public class CreateCommentActivity extends AlamesaActivity {

	/**
	 * Replaced by the stored comment when one exists, so later edits and the send go to that
	 * object.
	 */
	Comment comment = new Comment();
	EditText contentField;

	/**
	 * Starts true; loadExistingComment clears it and applyRatings sets it again, so a tap on send
	 * in between does nothing.
	 */
	private final AtomicBoolean canSend = new AtomicBoolean(true);

	/**
	 * Runs on loadComment's background thread, so it touches no views and hands its view work back
	 * as a Runnable.
	 */
	private Runnable loadExistingComment(long id, final StarDisplay foodDisplay, final StarDisplay serviceDisplay,
	                                     final StarDisplay envDisplay, final StarDisplay totalDisplay) {
		Comment oldComment = UserCommentsDB.getInstance(this).commentDao().findForRestaurant(id, this);
		// With no stored comment, the returned no-op keeps the empty ratings that onCreate set.
		if (oldComment == null) {
			//don't override the ratings
			return () -> {
			};
		}
		canSend.set(false);
		comment = oldComment;
		final int foodRating = oldComment.rating.food;
		final int serviceRating = oldComment.rating.service;
		final int envRating = oldComment.rating.environment;
		CommentRatings ratings = new CommentRatings();
		// The three values are copied into a new CommentRatings that becomes oldComment.rating and
		// so also comment.rating, and the rating listeners edit this new object.
		oldComment.rating = ratings;
		ratings.service = serviceRating;
		ratings.food = foodRating;
		ratings.environment = envRating;
		return () -> applyRatings(foodDisplay, foodRating, serviceDisplay, serviceRating, envDisplay, envRating, totalDisplay, oldComment);
	}

	private void applyRatings(StarDisplay foodDisplay, int foodRating, StarDisplay serviceDisplay, int serviceRating, StarDisplay envDisplay,
	                          int envRating, StarDisplay totalDisplay, Comment oldComment) {
		foodDisplay.setRating(foodRating);
		serviceDisplay.setRating(serviceRating);
		envDisplay.setRating(envRating);
		// comment and oldComment are the same object here, so the total reflects the three loaded
		// values.
		totalDisplay.setRating(oldComment.getAverageRating());
		//grab content...
		contentField.setText(comment.content);
		//sending is allowed again
		canSend.set(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (analytics == null)
			analytics = FirebaseAnalytics.getInstance(this);

		comment.rating = new CommentRatings();
		// -1 is the default when the extra is missing, while start always puts one.
		comment.restaurantId = getIntent().getLongExtra("restaurant_id", -1);
		if (comment.restaurantId == -1) {
			CrashReporter.reportException(new Exception("NO RESTAURANT SELECTED"));
			finish();
			return;
		}

		this.setContentView(R.layout.create_comment_activity);
		final StarDisplay foodDisplay = findViewById(R.id.create_comments_food);
		final StarDisplay serviceDisplay = findViewById(R.id.create_comments_service);
		final StarDisplay envDisplay = findViewById(R.id.create_comments_atmosphere);
		final StarDisplay totalDisplay = findViewById(R.id.create_comments_total);
		contentField = findViewById(R.id.create_comments_content);

		findViewById(R.id.create_comments_close).setOnClickListener(this::onCloseClick);
		findViewById(R.id.create_comments_send).setOnClickListener(this::onSendClick);

		loadComment(comment.restaurantId, foodDisplay, serviceDisplay, envDisplay, totalDisplay)
				.continueWith(task -> onRatingsReady(foodDisplay, serviceDisplay, envDisplay, totalDisplay, task));
	}

	private Task<Runnable> loadComment(final long restaurantId, final StarDisplay foodDisplay, final StarDisplay serviceDisplay,
	                                  final StarDisplay envDisplay,
	                                  final StarDisplay totalDisplay) {
		return Task.callInBackground(() -> loadExistingComment(restaurantId, foodDisplay, serviceDisplay, envDisplay, totalDisplay));
	}

	private Object onRatingsReady(StarDisplay foodDisplay, StarDisplay serviceDisplay, StarDisplay envDisplay, StarDisplay totalDisplay,
	                              Task<Runnable> task) {
		// The continuation may run on the background thread that finished the load, so the view
		// work is posted to the UI thread.
		this.runOnUiThread(() -> bindRatings(task, foodDisplay, serviceDisplay, envDisplay, totalDisplay));
		return null;
	}

	private void bindRatings(Task<Runnable> task, StarDisplay foodDisplay, StarDisplay serviceDisplay, StarDisplay envDisplay,
	                         StarDisplay totalDisplay) {
		// The loaded Runnable runs first, so stored values are on the views before the stars
		// become clickable and the listeners below are attached.
		task.getResult().run();
		foodDisplay.setInteriorClickable(true);
		serviceDisplay.setInteriorClickable(true);
		envDisplay.setInteriorClickable(true);
		totalDisplay.setStarsVisible(true);
		foodDisplay.setRatingListener(rating -> setFoodRating(totalDisplay, rating));
		serviceDisplay.setRatingListener(rating -> setServiceRating(totalDisplay, rating));
		envDisplay.setRatingListener(rating -> setAtmosphereRating(totalDisplay, rating));
	}

	private void setFoodRating(StarDisplay totalDisplay, Integer rating) {
		// Each listener writes one of the three ratings and then recomputes the total from the
		// comment.
		comment.rating.food = rating;
		totalDisplay.setRating(comment.getAverageRating());
	}

	private void setServiceRating(StarDisplay totalDisplay, Integer rating) {
		comment.rating.service = rating;
		totalDisplay.setRating(comment.getAverageRating());
	}

	private void setAtmosphereRating(StarDisplay totalDisplay, Integer rating) {
		comment.rating.environment = rating;
		totalDisplay.setRating(comment.getAverageRating());
	}

	private void onSendClick(View view) {
		submitComment(false);
	}

	private void onCloseClick(View view) {
		finish();
	}

	public static void start(Activity activity, long restaurantId) {
		Intent intent = new Intent(activity, CreateCommentActivity.class);
		// The extra is put as a long, matching getLongExtra in onCreate.
		intent.putExtra("restaurant_id", restaurantId);
		activity.startActivity(intent);
	}

	private void submitComment(boolean accountChosen) {
		if (!canSend.get())
			return;

		comment.content = contentField.getText().toString();
		// Empty text sets an error and returns before anything is sent or logged.
		if (comment.content.length() == 0) {
			contentField.setError(getString(R.string.c_comments_empty));
			return;
		}
		final int connectionType = NetworkUtils.getConnectionType(this);
		final int connectionResult = CommentsSyncAdapter.sendComment(this, comment, accountChosen);

		final Bundle bundle = new Bundle();
		bundle.putString("action", "create_comment");
		bundle.putLong("restaurant_id", comment.restaurantId);
		// Logged on every attempt that reaches this point, including the nested resend.
		if (analytics != null) {
			analytics.logEvent("restaurant", bundle);
		}
		//0: no connection
		if (connectionType == 0)
			Toast.makeText(this, R.string.c_comments_send_later, Toast.LENGTH_LONG).show();

		// -1 closes the screen. A result of 0, 1 or 2 resends with accountChosen true and then
		// closes when offline, and opens the account chooser when connected. Other values leave
		// the screen open. For example, offline with result 1: the send-later toast shows, the
		// nested call sends again, and then finish runs.
		if (connectionResult != -1) {
			if (connectionResult == 0 || connectionResult == 1 || connectionResult == 2) {
				if (connectionType == 0) {
					submitComment(true);
					finish();
				} else {
					//let user select account so we can send to server...
					UserAccountPicker.launchAccountChooser(this, true);
				}
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != 124)
			return;

		// Any result other than RESULT_OK, such as a cancelled chooser, skips the account checks
		// and still reaches the resend below.
		if (resultCode == Activity.RESULT_OK) {
			final Bundle extra = data.getExtras();
			if (extra == null)
				return;
			final String accountType = extra.getString(AccountManager.KEY_ACCOUNT_TYPE);
			final String accountName = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
			if (accountName == null || accountType == null) {
				//user didn't select anything
				CrashReporter.reportException(new Exception("EMPTY ACCOUNT"));
				return;
			}
			// Only accounts of this type are accepted; each early return in this branch also skips
			// the resend.
			if (!accountType.equals("com.ixnovik.criterion")) {
				CrashReporter.reportException(new Exception("BAD ACCOUNT TYPE"));
				return;
			}

			final Result<Pair<Account, String>, Integer> lookup = AccountLookup.findAccountByName(this, accountName);
			if (lookup.isError()) {
				Log.e("getAccountByName", "" + lookup.getCode());
				return;
			}
			Pair<Account, String> account = lookup.getBody();
			// The second element is both saved as the account name and given the comments written
			// without an account.
			AppPreferences.setAccountName(account.second);

			// The reassignment runs in the background without being awaited, so submitComment
			// below may start before it ends.
			Task.callInBackground(() -> assignCommentsToUser(account));
		}
		//try to send comment...
		submitComment(true);
	}


	/**
	 * Hands the comments written without an account to this account's user.
	 */
	private Integer assignCommentsToUser(Pair<Account, String> account) {
		UserCommentsDB db = UserCommentsDB.getInstance(this);
		// Runs on a Bolts background thread started from onActivityResult.
		return db.commentDao().assignUser(account.second);
	}
}
