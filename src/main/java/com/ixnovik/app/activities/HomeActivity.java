package com.ixnovik.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.custom.FontTabLayout;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.HomePagerAdapter;
import com.ixnovik.app.home.StateCursorAdapter;
import com.ixnovik.app.util.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen activity
 */
public class HomeActivity extends AlamesaActivity {

    /**
     * If true, the search bar and keyboard are visible
     */
    boolean searchOpen = false;

    /**
     * If true, the state list is being displayed
     */
    boolean stateListOpen = false;

    /**
     * UI Tabs references
     */
    TabLayout tabLayout;
    FontTabLayout slidingTabs;
    ViewPager viewPager;

    /**
     * Home page view pager adapter
     */
    public HomePagerAdapter pagerAdapter;

    /**
     * Name of the current state
     */
    public String currentState;

    /**
     * Name of the displayed state
     */
    String selectedStateName;

    /**
     * Phone number last dialled from the places list (PlacesAdapter sets it)
     */
    public String selectedPhone;

    /**
     * Timer of the pending search filter run, cancelled by the next change and at destroy
     */
    Timer timer;

    /**
     * State cursor and adapter
     */
    Cursor stateCursor;
    StateCursorAdapter stateAdapter;

    /**
     * Broadcast receiver that reloads the state cursor data when database data is updated
     */
    BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for both "db_changed" and "oof_changed". It refreshes the state counts and
            // re-checks which tabs the stored state can show.
            reloadStateCursor();
            updateTabVisibility(AppPreferences.getState());
        }
    };

    /**
     * Broadcast receiver that updates the filter button when filters are updated
     */
    BroadcastReceiver filterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter button is tinted while any filter is active and stays white otherwise.
            int buttonColor = RestaurantDatabase.filters.hasAnyFilter() ?
                    R.color.alamesa_enabled : R.color.alamesa_white;

            ((ImageView) toolbar.filterButton).setColorFilter(
                    ContextCompat.getColor(context, buttonColor));
        }
    };

    /**
     * Broadcast receiver that updates the content of the state cursor adapter and view items
     * when the application language is changed
     */
    BroadcastReceiver languageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stateAdapter.notifyDataSetChanged();

            // Tab indexes 0, 1 and 2 are Discover, Places and Offers, the same order
            // updateTabVisibility uses.
            slidingTabs.setTabText(0, getString(R.string.home_discover).toUpperCase());
            slidingTabs.setTabText(1, getString(R.string.home_places).toUpperCase());
            slidingTabs.setTabText(2, getString(R.string.home_offers).toUpperCase());

            AppUtils.localizeViews(findViewById(android.R.id.content), context);
        }
    };

    /**
     * Hides the state list view
     */
    private void hideStateList() {
        // Hide the toolbar fields and animate the list view offscreen
        DisplayMetrics metrics = new DisplayMetrics();
        // Moving the list up by the full screen height puts it entirely off screen. setupStateList
        // uses the same offset to start it hidden.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        findViewById(R.id.home_states_listview)
                .animate()
                .translationY(-metrics.heightPixels)
                .setDuration(300);

        toolbar.setDropdownState(false);
        toolbar.hideView(toolbar.closeButton);
        toolbar.showView(toolbar.searchButton);
        toolbar.showView(toolbar.drawerNavIcon);
        toolbar.hideView(toolbar.backNavIcon);

        stateListOpen = false;
    }

    /**
     * Dialog method fired when the user accepts the finish activity request
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Called when the user clicks the filter button
     * @param view clicked button
     */
    private void onFiltersClicked(View view) {
        drawer.openFilterDrawer();
    }

    /**
     * Called when the user leaves the search, resets the search bar and clears the filters
     * @param view clicked button
     */
    private void onClearFiltersClicked(View view) {
        // The search back icon runs this, so leaving search also clears every filter, not only the
        // text.
        resetSearchBar(); // hide search bar and keyboard, cancelling any pending text
        searchOpen = false;
        setKeyboardVisible(false);
        RestaurantDatabase.filters.clearAll("filter_changed");
    }

    /**
     * Clears the search text input
     * @param view Clicked close button
     */
    private void clearSearchText(View view) {
        toolbar.searchText.setText("");
    }

    /**
     * Toggles the search toolbar elements
     */
    private void toggleSearch(View.OnClickListener backClickListener,
                              View.OnClickListener closeClickListener,
                              View searchClickedView) {

        // searchOpen is flipped only after the branch, so it still holds the state from before
        // this click.
        if (searchOpen) {
            // Cancel searches and reset default toolbar elements
            resetSearchBar();
        } else {
            // Show component views and focus the input field
            toolbar.hideAllButtons();
            toolbar.showView(toolbar.searchView);
            View backNavIcon = toolbar.backNavIcon;
            toolbar.showView(backNavIcon);

            // Back leaves search and clears the filters, while the close button only empties the
            // text.
            backNavIcon.setOnClickListener(backClickListener);
            toolbar.closeButton.setOnClickListener(closeClickListener);

            toolbar.showView(toolbar.filterButton);
            setKeyboardVisible(true);
            // Search results are shown on tab 1 (Places). The tab listener closes search whenever
            // another tab is selected.
            tabLayout.getTabAt(1).select();
        }

        searchOpen = !searchOpen;
    }

    /**
     * Called when the user clicks to hide the
     * state list
     * @param view Clicked button
     */
    private void onHideStateListClicked(View view) {
        hideStateList();
    }

    /**
     * Called when the user selects a state in the list
     * @param hideListener Hide list listener
     * @param adapterView Calling list view
     * @param itemView Selected option
     * @param position Option position
     * @param l Unused parameter
     */
    private void onStateSelected(View.OnClickListener hideListener,
                                 AdapterView adapterView, View itemView, int position, long l) {

        Cursor cursor = stateAdapter.getCursor();
        cursor.moveToPosition(position);
        // The state id comes from the "_id" column of the row at the clicked position.
        int state = cursor.getInt(cursor.getColumnIndex("_id"));

        AppPreferences.setState(state);
        selectedStateName = LookupTables.states.get(state);

        // Update both the toolbar title and the
        // home tab to reflect the new state
        toolbar.title.setText(selectedStateName);

        updateTabVisibility(state);
        // The listener passed in is the show/hide toggle. With stateListOpen true it hides the
        // list, and it ignores the null view.
        hideListener.onClick(null);
    }

    /**
     * Reloads the data in the state cursor
     */
    private void reloadStateCursor() {
        // The previous cursor is closed here before the new one replaces it in the adapter.
        stateCursor.close();
        stateCursor = RestaurantDatabase.getStatesWithCounts();
        stateAdapter.swapCursor(stateCursor);
    }

    /**
     * Resets the search bar to the default visibility and hides the
     * soft keyboard
     */
    private void resetSearchBar() {
        toolbar.hideAllButtons();
        toolbar.showView(toolbar.drawerNavIcon);
        toolbar.title.setText(selectedStateName);

        // Setting the text fires the search TextWatcher and schedules a filter run, so it is only
        // cleared when there is text to clear.
        if (!toolbar.searchText.getText().toString().isEmpty()) {
            toolbar.searchText.setText("");
        }

        toolbar.showView(toolbar.title);
        toolbar.showView(toolbar.dropdownIcon);
        toolbar.setDropdownState(false);
        toolbar.showView(toolbar.searchButton);
    }

    /**
     * Updates the visibility of the tabs based on
     * the state content
     * @param state State to check
     */
    private void updateTabVisibility(int state) {
        // Child 0 of the tab layout is the strip holding one view per tab.
        ViewGroup strip = (ViewGroup) slidingTabs.getChildAt(0);

        // Hide campaigns if there are none
        Boolean showCampaigns = (RestaurantDatabase.countCampaigns(state) > 0);
        // The Discover tab is hidden when the state has no campaigns.
        strip.getChildAt(0).setVisibility(showCampaigns ? View.VISIBLE : View.GONE);

        // Hide offers if there are none
        Boolean showOffers = (RestaurantDatabase.countOffersForState(state) > 0);
        // The Offers tab is hidden when the state has no offers. Places (tab 1) is never hidden.
        strip.getChildAt(2).setVisibility(showOffers ? View.VISIBLE : View.GONE);

        // Hide the full tab if there is nothing to show
        slidingTabs.setVisibility(showCampaigns || showOffers ? View.VISIBLE : View.GONE);

        // Tab 0 is only selected when it is visible. Otherwise Places is selected.
        if (showCampaigns) slidingTabs.getTabAt(0).select();
        else slidingTabs.getTabAt(1).select();
    }

    /**
     * Sets up the offer fragments and page changer
     */
    public TabLayout setupTabs() {
        // Setup tabs
        slidingTabs = findViewById(R.id.sliding_tabs);
        viewPager = findViewById(R.id.home_viewpager);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);

        slidingTabs.setupWithViewPager(viewPager);

        slidingTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moving to any tab other than Places closes the search bar and keyboard.
                if (tab.getPosition() != 1 && searchOpen) {
                    searchOpen = false;
                    resetSearchBar();
                    setKeyboardVisible(false);
                }
                // The superclass switches the pager to the selected tab's page.
                super.onTabSelected(tab);
            }
        });

        // Maintain the 3 sections in memory
        viewPager.setOffscreenPageLimit(3);

        // Update tab visibility
        updateTabVisibility(AppPreferences.getState());

        // Return the configured tab strip to update its content when needed
        return slidingTabs;
    }

    /**
     * Sets up the state list upon creation,
     * and sets its click functionality
     */
    public void setupStateList() {

        // Load state list with counts
        stateCursor = RestaurantDatabase.getStatesWithCounts();
        // The counts shown per state come from this cursor. reloadStateCursor replaces it when the
        // data changes.
        stateAdapter = new StateCursorAdapter(getBaseContext(),
                R.layout.home_state_list_item, stateCursor, null, null);

        final ListView stateListView = findViewById(R.id.home_states_listview);
        stateListView.setAdapter(stateAdapter);

        // Hide the state list view initially
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        stateListView.setTranslationY(-metrics.heightPixels);

        // Method instantiation to pass them to the state list click listeners
        View.OnClickListener hideStateListListener = this::onHideStateListClicked;
        View.OnClickListener showStateListListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener both opens and closes the list, depending on stateListOpen.
                if (stateListOpen) {
                    hideStateList();
                } else {
                    stateListView.animate().translationY(0).setDuration(300);
                    toolbar.setDropdownState(true);
                    View closeButton = toolbar.closeButton;
                    toolbar.showView(closeButton);
                    // While the list is open, both the close button and the back icon hide it.
                    closeButton.setOnClickListener(hideStateListListener);
                    toolbar.hideView(toolbar.searchButton);
                    toolbar.hideView(toolbar.drawerNavIcon);
                    View backNavIcon = toolbar.backNavIcon;
                    toolbar.showView(backNavIcon);
                    backNavIcon.setOnClickListener(hideStateListListener);
                    stateListOpen = true;
                }
            }
        };

        // The state list can be shown if the user clicks the title of the toolbar
        findViewById(R.id.toolbar_title).setOnClickListener(showStateListListener);

        // or by clicking the dropdown buttons of the toolbar
        toolbar.dropdownIcon.setOnClickListener(showStateListListener);

        // The list view can handle item selection
        stateListView.setOnItemClickListener((adapterView, view, listItemPosition, l) ->
                onStateSelected(showStateListListener, adapterView, view, listItemPosition, l));
    }

    /**
     * Called when the user clicks the device back button
     */
    @Override
    public void onBackPressed() {
        // Back undoes the innermost open element first: popup, left drawer, right drawer, search,
        // state list, then a step back to the previous tab if it is shown. The exit dialog only
        // appears when none of these applies.
        if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
            togglePopup(false);
        } else if (hasDrawer && drawer.drawerLayout.isDrawerOpen(Gravity.START)) {
            drawer.drawerLayout.closeDrawer(Gravity.START);
        } else if (hasDrawer && drawer.drawerLayout.isDrawerOpen(Gravity.END)) {
            drawer.drawerLayout.closeDrawer(Gravity.END);
        } else if (searchOpen) {
           // Clicking the back icon clears the search and filters exactly as the on-screen back
           // does.
           toolbar.backNavIcon.performClick();
        } else if (stateListOpen) {
            hideStateList();
        } else if (slidingTabs.getSelectedTabPosition() > 0 && slidingTabs.getVisibility() == View.VISIBLE
                && ((ViewGroup) slidingTabs.getChildAt(0)).getChildAt(slidingTabs.getSelectedTabPosition()-1).getVisibility() == View.VISIBLE) {
            int backTabIndex = slidingTabs.getSelectedTabPosition()-1;
            slidingTabs.getTabAt(backTabIndex).select();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.exit_question))
                    .setPositiveButton(getString(R.string.exit_question_positive), this::onExitConfirmed)
                    .setNegativeButton(getString(R.string.exit_question_negative), (dialog, which) -> {});

            alertDialog.show();
        }
    }

    /**
     * Called during activity creation
     * @param savedInstanceState Activity state bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        setupLayout(true, true, R.layout.home_activity, 0);

        // Reaching the home screen marks the first run as done.
        AppPreferences.setFirstTime(false);

        // Setup city state and name
        int state = AppPreferences.getState();
        selectedStateName = LookupTables.states.get(state);

        Bundle bundle = new Bundle();
        bundle.putString("state", selectedStateName);

        if (analytics != null) {
            analytics.logEvent("state_home", bundle);
        }

        // Hide search bar view initially
        resetSearchBar();

        // Setup offer tabs
        this.tabLayout = setupTabs();

        // Toolbar controls
        toolbar.filterButton.setOnClickListener(this::onFiltersClicked);
        View.OnClickListener onClearFiltersClicked = this::onClearFiltersClicked;
        View.OnClickListener onCloseSearchClicked = this::clearSearchText;


        // Listen for search text changes
        toolbar.searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is only shown while there is text.
                if (!editable.toString().equals("")) {
                    toolbar.showView(toolbar.closeButton);
                } else {
                    toolbar.hideView(toolbar.closeButton);
                }

                // Cancel any pending filter run
                if (timer != null) {
                    // Each change cancels the previous timer, so only the last change within 250
                    // ms triggers a filter run. For example, typing "ab" within 100 ms filters
                    // once, for "ab".
                    timer.cancel();
                }

                // Schedule the timer one quarter of a second into the future
                // Filter will only be applied after no new changes have been made in that timeframe
                // The text is read here, on the UI thread that edits it; the timer's thread uses
                // this copy. A later change cancels this timer, so the copy is the latest text.
                String curText = editable.toString();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!curText.equals("")) {
                            // The search splits on runs of whitespace. Leading spaces give an
                            // empty first term: " a b" becomes "", "a", "b".
                            String[] parts = curText.split("\\s+");
                            RestaurantDatabase.filters.setSearchTerms(parts);
                        } else {
                            // Empty text clears the search filter.
                            RestaurantDatabase.filters.setSearchTerms(null);
                        }
                    }
                }, 250);
            }
        });

        // toggleSearch gives the clear-filters action to the back icon and the clear-text action
        // to the close button.
        toolbar.searchButton.setOnClickListener(view -> toggleSearch(onClearFiltersClicked, onCloseSearchClicked, view));

        // Set state list dimensions and behaviour
        setupStateList();

        // Listen for changes on the activity data (filter, language etc) and react consequently
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(filterChangedReceiver, new IntentFilter("filter_changed"));
        manager.registerReceiver(languageChangedReceiver, new IntentFilter("lang_changed"));
        IntentFilter dataChangedFilters = new IntentFilter("db_changed");
        // One receiver handles both data actions.
        dataChangedFilters.addAction("oof_changed");
        manager.registerReceiver(dataChangedReceiver, dataChangedFilters);
        manager.registerReceiver(popupReceiver, new IntentFilter("show_tip_broadcast_home"));
    }

    /**
     * Called during activity destruction to dismiss open resources
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Receivers are unregistered before the views they update are torn down.
        manager.unregisterReceiver(filterChangedReceiver);
        manager.unregisterReceiver(languageChangedReceiver);
        manager.unregisterReceiver(dataChangedReceiver);
        manager.unregisterReceiver(popupReceiver);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
        stateCursor.close();
    }

    /**
     * Switches the visibility of the keyboard
     * @param visible true to show the keyboard, false to hide
     */
    public void setKeyboardVisible(boolean visible) {

        View view = this.getCurrentFocus();
        // With nothing focused there is no window token to hide from, so the call does nothing.
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the focused view's window. Showing always targets the search field.
        if (!visible) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else imm.showSoftInput(this.toolbar.searchText,0);
    }
}
