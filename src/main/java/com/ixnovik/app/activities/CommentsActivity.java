/*
 * Shows the comments for one restaurant, whose id arrives as the "restaurantId" int extra; without
 * it the activity finishes. A CommentsLoader under loader id 0 queries the database, and each
 * finished cursor is swapped into the RecyclerView's adapter, with its row count shown in the
 * toolbar title. A PathChangeObserver on the restaurant URI is given reloadComments, which
 * restarts the loader so the query runs again. The observer is unregistered in onDestroy.
 */
package com.ixnovik.app.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.ObservingCursorLoader;
import com.ixnovik.app.custom.SpacingItemDecoration;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.CommentsAdapter;
import com.ixnovik.app.update.PathChangeObserver;
import com.ixnovik.app.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import net.sqlcipher.Cursor;

public class CommentsActivity extends AlamesaActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	CommentsAdapter commentsAdapter;

	int restaurantId;
	PathChangeObserver commentsObserver;
	LoaderManager loaderManager;

	private void reloadComments(String newPath) {
		// Restarting loader 0 drops the current loader and builds a new CommentsLoader through
		// onCreateLoader, so the query runs again.
		loaderManager.restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ObservingCursorLoader loader = new CommentsLoader(this, restaurantId);
		IntentFilter filter = new IntentFilter();
		filter.addAction("lang_changed");
		filter.addAction("state_changed");
		filter.addAction("db_changed");
		filter.addAction("filter_changed");
		filter.addAction("oof_changed");
		loader.setContentFilter(filter);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.commentsAdapter.swapCursor(cursor);
		// Locale.US keeps the count in ASCII digits; for 3 rows the title reads "3 " followed by
		// the comments title string.
		toolbar.title.setText(String.format(Locale.US, "%d %s", cursor.getCount(), getString(R.string.comments_toolbar_title)));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the cursor here because the loader is about to invalidate its
		// data.
		this.commentsAdapter.swapCursor(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (analytics == null)
			analytics = FirebaseAnalytics.getInstance(this);

		setupLayout(false, false, R.layout.comments_layout, -1);
		//setup toolbar
		toolbar.hideAllButtons();
		toolbar.showView(toolbar.backNavIcon);
		toolbar.setBackListener();
		toolbar.title.setText(R.string.comments_toolbar_title);
		toolbar.showView(toolbar.title);

		Bundle args = getIntent().getExtras();
		if (args == null) {
			finish();
			return;
		}
		this.restaurantId = args.getInt("restaurantId", -1);
		// -1 is the default from getInt, so a missing id ends the screen before any loader or
		// observer is set up, and commentsObserver stays null.
		if (this.restaurantId == -1) {
			finish();
			return;
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("restaurant_id", restaurantId);
		bundle.putString("action", "show_comments");
		if (analytics != null) {
			analytics.logEvent("restaurant", bundle);
		}

		// The adapter is created before initLoader, so it is ready for onLoadFinished.
		this.commentsAdapter = new CommentsAdapter(this, null);

		loaderManager = LoaderManager.getInstance(this);
		loaderManager.initLoader(0, null, this);
		RecyclerView view = findViewById(R.id.comments_listView);
		view.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(RecyclerView.VERTICAL);
		view.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(1, this)));
		view.setLayoutManager(llm);
		view.setAdapter(commentsAdapter);

		// Handler() binds to the looper of the thread that runs onCreate, which is the main
		// thread.
		commentsObserver = new PathChangeObserver(new String[]{"restaurant"}, String.valueOf(restaurantId), this::reloadComments, null,
		                                          new Handler());
		// notifyForDescendants is true, so changes to URIs below the restaurant URI also reach the
		// observer.
		getContentResolver().registerContentObserver(CommentsSyncAdapter.getRestaurantUri(), true, commentsObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate, so it stays while the screen is stopped; null when onCreate
		// finished early.
		if (commentsObserver != null)
			getContentResolver().unregisterContentObserver(commentsObserver);
	}


	/**
	 * Being static, the loader holds no reference to the activity; it keeps only the restaurant id
	 * to query.
	 */
	static class CommentsLoader extends ObservingCursorLoader {

		int restaurantId;

		CommentsLoader(Context context, int restaurantId) {
			super(context);
			this.restaurantId = restaurantId;
		}

		@Override
		public Cursor query() {
			return RestaurantDatabase.getCommentsForRestaurant(this.restaurantId);
		}
	}

}
