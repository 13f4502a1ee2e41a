/*
 * Lets the user choose states from a database list for notifications and sends the choice as an
 * SMS. A loader queries states with their counts and hands the cursor to SetupItemAdapter, whose
 * selection callback shows or hides the finalize button. Finalize formats the selected ids,
 * launches the SMS intent with request code 12 and, only if that launch succeeds, stores the ids
 * and sets RESULT_OK. Any result for code 12 then closes the screen. The "type" extra selects
 * Splash or Configuration mode, and in Splash mode back is ignored.
 */
package com.ixnovik.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.DBActivity;
import com.ixnovik.app.custom.ObservingCursorLoader;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.SetupItemAdapter;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.ContextLocalizer;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class NotificationSetupActivity extends DBActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    Views views;
    SetupItemAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is localized first and then wrapped by ViewPump, so inflated views see the
        // localized resources.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextLocalizer.localize(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 12 is the request code from sendNotificationSettings; any result, even a cancel from the
        // SMS app, closes this screen.
        if (requestCode == 12) {
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        // Back is ignored in the Splash flow and while the adapter is locked.
        if (setupType != SetupType.Splash && !adapter.locked) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller's result code is the default result, RESULT_CANCELED if none was given; only
        // a launched SMS changes it to RESULT_OK.
        int resultCode = getIntent().getIntExtra("resultCode", RESULT_CANCELED);

        setResult(resultCode);

        setContentView(R.layout.notification_setup_layout);

        // valueOf throws if the extra is missing or names no constant, so callers must pass
        // "Splash" or "Configuration".
        setupType = SetupType.valueOf(getIntent().getStringExtra("type"));

        // Views looks up its views with findViewById, so it must be built after setContentView.
        views = new Views();

        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter = new SetupItemAdapter(this, null) {
            @Override
            protected void onSelectionChanged() {
                // Finalize is only offered while at least one state is selected.
                boolean emptySelection = selectedIds.size() == 0;

                views.finalizeButton.setVisibility(emptySelection ? View.GONE : View.VISIBLE);
            }
        };

        views.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        views.recyclerView.setLayoutManager(layoutManager);
        views.recyclerView.setAdapter(adapter);

        views.closeButton.setOnClickListener((v) -> onCloseClick(v));

        views.selectAllButton.setOnClickListener((v) -> onSelectAllClick(v));

        // Initial state: with no saved states, or with saved states and notifications on, finalize
        // is hidden; it stays visible only when states are saved but notifications are off.
        if (AppPreferences.getNotificationStates().size() != 0) {
            if (AppPreferences.isNotifications()) {
                views.finalizeButton.setVisibility(View.GONE);
            }
        } else {
            views.finalizeButton.setVisibility(View.GONE);
        }

        views.finalizeButton.setOnClickListener((v) -> onFinalizeClick(v));


        // Loader 0 runs the query below, and its cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ObservingCursorLoader(this) {
            @Override
            public Cursor query() {
                return RestaurantDatabase.getStatesWithCounts();
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the reset cursor is no longer read.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    private void onCloseClick(View v) {
        if (!adapter.locked) {
            // In the Splash flow SplashQuestionActivity waits behind this screen and starts
            // HomeActivity on its result, so closing only finishes.
            finish();
        }
    }

    private void onSelectAllClick(View v) {
        adapter.toggleSelectAll();
    }

    private void onFinalizeClick(View v) {
        sendNotificationSettings();
    }

    public void sendNotificationSettings() {
        // A copy, so that selection changes made after the SMS is launched do not alter the list
        // that gets stored.
        ArrayList<Integer> selected = new ArrayList<>(adapter.selectedIds);
        String ids = AppUtils.formatIdList(selected);

        Intent smsIntent = AppUtils.createSmsIntent(ids);
        // If no activity can take the intent the launch throws, and returning here leaves the
        // stored states and the result code unchanged.
        try {
            startActivityForResult(smsIntent, 12);
        } catch (Exception ex) {
            return;
        }

        AppPreferences.setNotificationStates(selected);
        setResult(RESULT_OK);
    }

    /**
     * Splash blocks the back key; Configuration allows it unless the adapter is locked.
     */
    public enum SetupType {
        Splash,
        Configuration
    }

    SetupType setupType;

    /**
     * Holds the views this screen reads, looked up once in the constructor.
     */
    public class Views {
        public View closeButton;
        public View finalizeButton;
        public View selectAllButton;
        public RecyclerView recyclerView;

        public Views() {
            closeButton = findViewById(R.id.notification_setup_close_button);
            finalizeButton = findViewById(R.id.notif_setup_finalize_button);
            View textView = findViewById(R.id.notif_setup_finalize_text);
            View progressView = findViewById(R.id.notif_setup_finalize_progress);
            selectAllButton = findViewById(R.id.notif_setup_all_button);
            recyclerView = findViewById(R.id.notif_states_recycler_view);
        }
    }
}
