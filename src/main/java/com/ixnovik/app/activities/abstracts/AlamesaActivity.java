/*
 * Base activity that builds a shared screen frame: an optional navigation drawer at START, an
 * optional filter drawer at END, a toolbar controller and a tip popup that a shake of the device
 * brings up. setupLayoutWithFlags sets the content view first and only then creates
 * DrawerController and ToolbarController, because both look up their views with findViewById on
 * this activity. Local broadcasts keep the frame current: "lang_changed" redraws drawer rows and
 * reloads tips, "notif_changed" shows or hides the notification button, and the filter action
 * refreshes the filter tab badges. Receivers are registered in onCreate and setupFilters and
 * unregistered in onDestroy, while the shake detector is started in onCreate and onResume and
 * stopped in onPause.
 */
package com.ixnovik.app.activities.abstracts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.activities.MapActivity;
import com.ixnovik.app.activities.MyPlacesActivity;
import com.ixnovik.app.activities.NotificationSetupActivity;
import com.ixnovik.app.activities.SettingsActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.FilterPagerAdapter;
import com.ixnovik.app.util.ContextLocalizer;
import com.google.android.material.tabs.TabLayout;
import com.squareup.seismic.ShakeDetector;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Random;

/**
 * Implements ShakeDetector.Listener so that hearShake is called when the detector started in
 * onCreate and onResume senses a shake.
 */
public abstract class AlamesaActivity extends DBActivity implements ShakeDetector.Listener {
    BroadcastReceiver filterReceiver;
    ShakeDetector shakeDetector;
    SensorManager sensorManager;
    String[] popupMessages;
    /**
     * Gives the inner classes a plain reference to the outer activity for their instanceof checks
     * against the concrete screen classes.
     */
    AlamesaActivity host = this;

    /**
     * True when either drawer was requested in setupLayoutWithFlags; openFilterDrawer,
     * openDrawerAndNavigate and onBackPressed do nothing with the drawers while it is false.
     */
    protected Boolean hasDrawer = false;
    public ToolbarController toolbar;
    public DrawerController drawer;
    /**
     * Stays null until the first shake or popup broadcast inflates the popup; after that the same
     * view is reused and only its visibility changes.
     */
    protected View popupView = null;
    /**
     * Shows the notification request button only when notifications are off and isCubanSim holds,
     * which is the same test setupDrawer applies when the drawer is first built.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // drawer is null on screens whose layout was set up without a drawer.
            if(drawer == null) return;
            drawer.notificationButton.setVisibility(!AppPreferences.isNotifications() && AppPreferences.isCubanSim() ? View.VISIBLE : View.GONE);
        }
    };
    /**
     * Row titles are resolved with getString each time a row is bound, so notifyDataSetChanged is
     * enough to redraw them in the new language; tips are reloaded for the same reason.
     */
    BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(drawer != null){
                drawer.mainAdapter.notifyDataSetChanged();
            }
            loadPopupMessages();
        }
    };

    /**
     * Its constructor looks up drawer_layout views, so it must only be created after the drawer
     * layout is set as the content view.
     */
    public class DrawerController{
        /**
         * id selects the target screen in onDrawerItemClick (0 to 3); updatesCount above zero
         * shows a number badge on the row.
         */
        class DrawerItem{
            int titleRes, id, iconRes, updatesCount;
            boolean selected;

            DrawerItem(int id, int titleRes, int iconRes, int updatesCount, boolean selected){
                this.titleRes = titleRes;
                this.id = id;
                this.iconRes = iconRes;
                this.updatesCount = updatesCount;
                this.selected = selected;

            }

        }


        public DrawerLayout drawerLayout;
        public ArrayAdapter<DrawerItem> mainAdapter;
        public ImageView menuIcon;
        public Button notificationButton;
        public FilterPagerAdapter filterPagerAdapter;
        /**
         * Registered on the drawer layout in setupDrawer; it starts the navigation that
         * openDrawerAndNavigate parks.
         */
        DrawerCloseListener closeListener = new DrawerCloseListener();


        public DrawerController(){
            drawerLayout = findViewById(R.id.drawer_layout);
            notificationButton = findViewById(R.id.drawer_notification_request_button);
            menuIcon = findViewById(R.id.imageView2);
        }

        /**
         * Still opens the END drawer even though setupFilters locks it closed, because that lock
         * mode only blocks swipe gestures, not calls like openDrawer.
         */
        public void openFilterDrawer(){
            if(hasDrawer && !drawerLayout.isDrawerOpen(Gravity.END))
                drawerLayout.openDrawer(Gravity.END);
        }

        private void closeFilterDrawer(View view){
            drawerLayout.closeDrawer(Gravity.END);
        }

        private void onMenuClick(View view){
            openDrawerAndNavigate(null);
        }

        /**
         * A null intent only toggles the drawer. Otherwise, when isDrawerOpen(Gravity.START) holds,
         * the intent is parked in closeListener and started from its onDrawerClosed callback, not
         * at once.
         */
        public void openDrawerAndNavigate(Intent intent){
            if(!hasDrawer)
                return;

            if(drawerLayout.isDrawerOpen(Gravity.START)){
                drawerLayout.closeDrawer(Gravity.START);
                closeListener.pendingIntent = intent;
            } else {
                // When the START drawer is closed, the intent passed in is dropped; opening the
                // drawer never navigates by itself.
                drawerLayout.openDrawer(Gravity.START);
            }
        }

        /**
         * Needs drawer_filter_layout inflated first. isMap chooses the adapter variant, the
         * broadcast action name and which tabs exist.
         */
        protected void setupFilters(final boolean isMap){
            // Locking END closed means the filter drawer cannot be swiped open; it opens only
            // through openFilterDrawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

            findViewById(R.id.filter_drawer_button).setOnClickListener(this::closeFilterDrawer);

            // This listener sees both the START and END drawers, so opening either one hides the
            // soft keyboard.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {

                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // With nothing focused there is no window token to pass to
                    // hideSoftInputFromWindow, so the method returns early.
                    View focused = getCurrentFocus();
                    if(focused == null)
                        return;
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }
            });

            ViewPager viewPager = findViewById(R.id.filters_view_pager);
            viewPager.setAdapter(filterPagerAdapter = new FilterPagerAdapter(getSupportFragmentManager(), AlamesaActivity.this, isMap));
            final TabLayout layout = findViewById(R.id.filters_tab_layout);
            layout.setupWithViewPager(viewPager);

            // Runs after setupWithViewPager, which creates the tabs from the pager adapter; custom
            // views set before that call would be discarded.
            for(int i = 0; i < layout.getTabCount(); i++){
                layout.getTabAt(i).setCustomView(filterPagerAdapter.createTabView(i));
            }

            // Tints the tab icon with the enabled or disabled colour, then calls super so that
            // selecting a tab still moves the pager.
            layout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
                @Override public void onTabSelected(TabLayout.Tab tab) {
                    View customView = tab.getCustomView();
                    ImageView iconView = customView.findViewById(R.id.filter_tab_icon);
                    iconView.setColorFilter(getResources().getColor(R.color.alamesa_enabled));
                    super.onTabSelected(tab);
                }

                @Override public void onTabUnselected(TabLayout.Tab tab) {
                    View customView = tab.getCustomView();
                    ImageView iconView = customView.findViewById(R.id.filter_tab_icon);
                    iconView.setColorFilter(getResources().getColor(R.color.alamesa_disabled));
                    super.onTabUnselected(tab);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    super.onTabReselected(tab);
                }
            });
            // INVISIBLE rather than GONE keeps the clean button's space in the layout when no
            // filter is set.
            final View cleanButton = findViewById(R.id.filters_clean_everything);
            cleanButton.setVisibility(RestaurantDatabase.filters.hasAnyFilter() ? View.VISIBLE : View.INVISIBLE);

            // Recomputes on every filter broadcast whether each tab shows its dot, based on the
            // count of filters of that type.
            filterReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {

                    cleanButton.setVisibility(RestaurantDatabase.filters.hasAnyFilter() ? View.VISIBLE : View.INVISIBLE);

                    // the map filters have no county tab, so the remaining tabs shift left by one
                    int adj = isMap ? 1 : 0;
                    if(!isMap){
                        TabLayout.Tab tab = layout.getTabAt(0);
                        Boolean noFilters = RestaurantDatabase.filters.countOf(RestaurantDatabase.FilterState.FilterType.County) == 0;
                        tab.getCustomView().findViewById(R.id.filter_tab_icon_circle).setVisibility(noFilters ? View.GONE : View.VISIBLE);
                    }

                    TabLayout.Tab tab = layout.getTabAt(1 - adj);
                    Boolean noFilters = RestaurantDatabase.filters.countOf(RestaurantDatabase.FilterState.FilterType.Cuisine) == 0;
                    tab.getCustomView().findViewById(R.id.filter_tab_icon_circle).setVisibility(noFilters ? View.GONE : View.VISIBLE);

                    tab = layout.getTabAt(2 - adj);
                    noFilters = RestaurantDatabase.filters.countOf(RestaurantDatabase.FilterState.FilterType.Price) == 0;
                    tab.getCustomView().findViewById(R.id.filter_tab_icon_circle).setVisibility(noFilters ? View.GONE : View.VISIBLE);
                }
            };
            // Map and list filters use different action names, so each screen hears only its own
            // changes; the same name is passed to clearAll.
            String filter = isMap ? "filter_map_changed" : "filter_changed";
            LocalBroadcastManager.getInstance(AlamesaActivity.this).registerReceiver(filterReceiver, new IntentFilter(filter));

            cleanButton.setOnClickListener(view -> RestaurantDatabase.filters.clearAll(filter));
        }

        /**
         * Holds the navigation chosen while the drawer was open and starts it from onDrawerClosed.
         */
        public class DrawerCloseListener implements DrawerLayout.DrawerListener {
            public Intent pendingIntent;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            /**
             * Home stays in the back stack; any other screen finishes once the new screen has been
             * started.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                if(pendingIntent !=null){
                    startActivity(pendingIntent);
                    if(!(host instanceof HomeActivity)){
                        AlamesaActivity.this.finish();
                    }
                    // Cleared so that a later close with no row picked does not start the same
                    // screen again.
                    pendingIntent = null;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        }

        /**
         * A row for the screen already shown, or an id outside 0 to 3, leaves intent null, so the
         * tap only closes the drawer. Example: on MapActivity tapping id 1 closes the drawer
         * without starting anything.
         */
        private void onDrawerItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Adapter adapter = adapterView.getAdapter();
            DrawerItem item = (DrawerItem)adapter.getItem(i);
            Intent intent = null;
            int id = item.id;

            if(id == 0 && !(host instanceof HomeActivity)){
                intent = new Intent(AlamesaActivity.this, HomeActivity.class);
            } else if(id == 1 && !(host instanceof MapActivity)){
                intent = new Intent(AlamesaActivity.this, MapActivity.class);
            } else if(id == 2 && !(host instanceof MyPlacesActivity)){
                intent  = new Intent(AlamesaActivity.this, MyPlacesActivity.class);
            } else if (id == 3 && !(host instanceof SettingsActivity)){
                intent = new Intent(AlamesaActivity.this, SettingsActivity.class);
            }

            drawer.openDrawerAndNavigate(intent);
        }

        /**
         * Request code 14 is the one onActivityResult checks to store the chosen notification
         * setting.
         */
        private void onNotificationClick(View view) {
            Intent intent = new Intent(getApplicationContext(), NotificationSetupActivity.class);
            intent.putExtra("type", NotificationSetupActivity.SetupType.Configuration.toString());
            startActivityForResult(intent, 14);
        }

        private void onDrawerIconClick(View view) {
            DrawerLayout layout = AlamesaActivity.this.drawer.drawerLayout;
            // Passes END when isDrawerOpen(Gravity.END) holds, otherwise START. Then it goes to Home
            // unless this screen already is Home.
            int toggle = layout.isDrawerOpen(Gravity.END) ? Gravity.END : Gravity.START;
            layout.closeDrawer(toggle);

            if(AlamesaActivity.this instanceof HomeActivity) return;

            AlamesaActivity.this.startActivity(new Intent(AlamesaActivity.this, HomeActivity.class));
            AlamesaActivity.this.finish();
        }

        /**
         * selectedIndex marks the matching row as selected; a value outside 0 to 3 marks no row.
         */
        protected void setupDrawer(int selectedIndex){
            final ImageView navigationIcon = findViewById(R.id.toolbar_drawer_navigation_icon);
            navigationIcon.setOnClickListener(this::onMenuClick);
            drawerLayout.addDrawerListener(closeListener);

            DrawerItem [] drawerItems = {
                    new DrawerItem(0, R.string.drawer_find, R.drawable.drawer_icon_search, 0,
                                        selectedIndex == 0),
                    new DrawerItem(1, R.string.drawer_map, R.drawable.ic_map_black_24dp, 0,
                                        selectedIndex == 1),
                    new DrawerItem(2, R.string.drawer_my_places, R.drawable.drawer_icon_myplaces, 0,
                                        selectedIndex == 2),
                    new DrawerItem(3, R.string.drawer_settings, R.drawable.drawer_icon_configuration, 0,
                                        selectedIndex == 3),
            };

            ListView mainListView = findViewById(R.id.drawer_main_listview);
            mainAdapter = new ArrayAdapter<DrawerItem>(getBaseContext(), R.layout.drawer_main_item_layout, drawerItems){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recycled, so a view is inflated only when the list has none to
                    // reuse.
                    if(convertView == null){
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_main_item_layout,
                                                                                parent, false);
                    }

                    DrawerItem item = getItem(position);
                    if(item == null){
                        throw new IllegalArgumentException();
                    }

                    TextView textView = convertView.findViewById(R.id.drawer_main_item_text);
                    ImageView imageView = convertView.findViewById(R.id.drawer_main_item_icon);
                    // Both branches set the tint and colour because a recycled row may still carry
                    // the selected style of its earlier item.
                    if(item.selected){
                        int color = Color.BLACK;
                        imageView.setColorFilter(color);
                        textView.setTextColor(color);
                    } else {
                        imageView.clearColorFilter();
                        textView.setTextColor(getResources().getColor(R.color.alamesa_tab_text));
                    }
                    textView.setText(getString(item.titleRes));
                    imageView.setImageResource(item.iconRes);
                    // Each item built above has an updatesCount of 0, so the badge stays hidden on
                    // all rows.
                    boolean showBlob = item.updatesCount > 0;
                    View blobView = convertView.findViewById(R.id.drawer_main_item_blob);
                    blobView.setVisibility(showBlob ? View.VISIBLE : View.GONE);

                    if(showBlob) {
                        ((TextView) blobView.findViewById(R.id.drawer_main_item_updates_number)).setText(Integer.toString(item.updatesCount));
                    }

                    return convertView;
                }
            };
            mainListView.setAdapter(mainAdapter);
            mainListView.setOnItemClickListener(this::onDrawerItemClick);

            // Hidden when notifications are already on or isCubanSim is false, and visible
            // otherwise.
            drawer.notificationButton.setVisibility(AppPreferences.isNotifications() || !AppPreferences.isCubanSim()?
                                                View.GONE : View.VISIBLE);
            drawer.notificationButton.setOnClickListener(this::onNotificationClick);
            drawer.menuIcon.setOnClickListener(this::onDrawerIconClick);
        }
    }


    /**
     * Looks up the toolbar views of whatever layout is current; it is created last in
     * setupLayoutWithFlags, after the content has been inflated.
     */
    public class ToolbarController{
        private View toolbarLayout;
        public TextView title;
        public EditText searchText;
        public View searchView, drawerNavIcon, backNavIcon, dropdownIcon;
        public View shareButton, bookmarkButton, closeButton, filterButton,
                searchButton, locationButton;

        private ColorDrawable toolbarBackground;

        public ToolbarController(){
            title = findViewById(R.id.toolbar_title);
            searchText = findViewById(R.id.toolbar_search_text);
            // searchView and searchText point at the same view id, so hiding one hides the other.
            searchView = findViewById(R.id.toolbar_search_text);
            drawerNavIcon = findViewById(R.id.toolbar_drawer_navigation_icon);
            dropdownIcon = findViewById(R.id.toolbar_dropdown_icon);
            backNavIcon = findViewById(R.id.toolbar_back_navigation_icon);

            shareButton  = findViewById(R.id.toolbar_share_menu_button);
            bookmarkButton  = findViewById(R.id.toolbar_bookmark_menu_button);
            closeButton  = findViewById(R.id.toolbar_close_menu_button);
            filterButton  = findViewById(R.id.toolbar_filter_menu_button);
            searchButton  = findViewById(R.id.toolbar_search_menu_button);
            locationButton  = findViewById(R.id.toolbar_location_menu_button);
            findViewById(R.id.toolbar_menu_layout);
            toolbarLayout = findViewById(R.id.toolbar_layout);

            // Holds the opaque base colour; setToolbarAlpha changes only its alpha.
            toolbarBackground = new ColorDrawable(getResources().getColor(R.color.alamesa_toolbar_background));
        }

        public View hideView(View view){
            view.setVisibility(View.GONE);
            return view;
        }

        /**
         * Only clickable views take focus when shown; other views are just made visible.
         */
        public View showView(View view){
            view.setVisibility(View.VISIBLE);
            if(view.isClickable()) view.requestFocus();
            return view;
        }

        public void hideAllButtons(){
            hideView(title);
            hideView(dropdownIcon);
            hideView(searchView);
            hideView(drawerNavIcon);
            hideView(backNavIcon);
            hideView(shareButton);
            hideView(bookmarkButton);
            hideView(closeButton);
            hideView(filterButton);
            hideView(searchButton);
            hideView(locationButton);
        }

        /**
         * alpha is 0 to 255. ColorDrawable.getColor returns the colour with the set alpha applied,
         * so 255 gives the full toolbar colour and 0 (resetToolbarAlpha) gives a transparent
         * background.
         */
        public void setToolbarAlpha(int alpha){
            toolbarBackground.setAlpha(alpha);
            toolbarLayout.setBackgroundColor(toolbarBackground.getColor());
        }

        public void setDropdownState(boolean pullUp){
            ImageView img = (ImageView) showView(dropdownIcon);
            img.setImageResource(pullUp ? R.drawable.home_pull_up_icon : R.drawable.home_dropdown_icon);
        }

        public void resetToolbarAlpha(){
            setToolbarAlpha(0);
        }

        /**
         * Sends the back icon through onBackPressed, so the icon closes the popup and drawers in
         * the same order as the system back key.
         */
        public void setBackListener(){
            backNavIcon.setOnClickListener(this::onBackClick);
        }

        private void onBackClick(View view) {
            onBackPressed();
        }
    }


    /**
     * Inflated into android.R.id.content so the popup sits over the whole screen; it is called
     * only while popupView is still null.
     */
    private void showPopup(){
        ViewGroup contentView = findViewById(android.R.id.content);
        View.inflate(this, R.layout.alamesa_popup_layout, contentView);
        popupView = contentView.findViewById(R.id.alamesa_popup_layout);
        popupView.setOnClickListener(this::onPopupClick);
    }


    /**
     * Tips stored in the database come first. Only when that returns null does the bundled array
     * get used: language "es" picks popups_array_es and any other language picks popups_array_en.
     */
    private void loadPopupMessages(){
        popupMessages = RestaurantDatabase.getCurrentTipItems();

        if(popupMessages != null) return;

        int arrayResourceId = AppPreferences.getLanguage().equals("es") ? R.array.popups_array_es : R.array.popups_array_en;
        popupMessages = getResources().getStringArray(arrayResourceId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is localised first and then wrapped by ViewPump, so inflation happens with
        // the chosen language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextLocalizer.localize(newBase)));
    }

    // Callback of the sensor detector: shows a random tip
    @Override
    public void hearShake(){
        // The first shake inflates and shows the popup; later shakes show it again only while it
        // is hidden, and a shake while it is visible is ignored.
        if(popupView == null) {
            showPopup();
            togglePopup(true);
        } else if(popupView.getVisibility() == View.GONE){
            togglePopup(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK stores notifications as off and leaves the button
        // visible.
        if(requestCode == 14){
            AppPreferences.setNotifications(resultCode == RESULT_OK);
            if(resultCode == RESULT_OK)
                drawer.notificationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Back closes, in order, a visible popup, the START drawer and the END drawer. A drawer screen
     * other than Home then goes to Home unless it was launched with DO_BACK set to true; anything
     * else gets the default back behaviour.
     */
    @Override public void onBackPressed(){
        if(popupView != null && popupView.getVisibility() == View.VISIBLE){
            togglePopup(false);
        } else if(hasDrawer && drawer.drawerLayout.isDrawerOpen(Gravity.START)){
            drawer.drawerLayout.closeDrawer(Gravity.START);
        } else if(hasDrawer && drawer.drawerLayout.isDrawerOpen(Gravity.END)){
            drawer.drawerLayout.closeDrawer(Gravity.END);
        } else if(hasDrawer && !(host instanceof HomeActivity) && !((getIntent().getBooleanExtra("DO_BACK", false)))){
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else
            super.onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // DBActivity.onCreate runs here first and opens the database, which loadPopupMessages
        // below reads from.
        super.onCreate(savedInstanceState);

        this.shakeDetector = new ShakeDetector(this);
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeDetector.start(sensorManager);

        loadPopupMessages();
        LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, new IntentFilter("lang_changed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("notif_changed"));
    }

    @Override protected void onDestroy() {
        // filterReceiver is only set when setupFilters ran, so screens without a filter drawer
        // skip this step.
        if(filterReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(filterReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override protected void onPause(){
        super.onPause();
        shakeDetector.stop();
    }

    @Override protected void onResume()
    {
        super.onResume();
        shakeDetector.start(sensorManager);
    }

    /**
     * Same as setupLayoutWithFlags with isMapLayout false, so the filter drawer gets the list
     * (non-map) tabs.
     */
    protected void setupLayout(boolean hasDrawer, boolean hasFilterDrawer, int contentLayoutId, int drawerSelection){
        setupLayoutWithFlags(hasDrawer, hasFilterDrawer, false, contentLayoutId, drawerSelection);
    }

    protected void setupLayoutWithFlags(boolean hasDrawer, boolean hasFilterDrawer, boolean isMapLayout,
                                            int contentLayoutId, int drawerSelection) {
        // The field becomes true if either flag is set, while the branch below tests only the
        // parameter hasDrawer.
        this.hasDrawer = hasFilterDrawer || hasDrawer;
        if (!hasDrawer) {
            setContentView(contentLayoutId);
        } else {
            // The screen content is inflated into a stub inside drawer_layout, and
            // DrawerController is created afterwards so that its findViewById calls find the
            // drawer views.
            setContentView(R.layout.drawer_layout);
            ViewStub contentView = findViewById(R.id.activity_content);
            contentView.setLayoutResource(contentLayoutId);
            contentView.inflate();
            drawer = new DrawerController();
            drawer.setupDrawer(drawerSelection);
            ViewStub filterStub = findViewById(R.id.filter_drawer_stub);
            if(hasFilterDrawer){
                filterStub.setLayoutResource(R.layout.drawer_filter_layout);
                filterStub.inflate();
                drawer.setupFilters(isMapLayout);
            } else{
                ((ViewManager)filterStub.getParent()).removeView(filterStub);
            }
        }
        // The toolbar is built for every screen, with or without a drawer.
        toolbar = new ToolbarController();
    }

    /**
     * The card slides in from below by the popup's height and slides out over 300 ms. Hiding sets
     * the popup GONE only when the animation ends, and setListener(null) on show clears a leftover
     * hide listener so it cannot hide the popup just after it reappears.
     */
    protected void animatePopup(Boolean show){
        View popupCardView = popupView.findViewById(R.id.popup_card);

        if(show){
            popupCardView.setTranslationY(popupView.getHeight());
            popupView.setVisibility(View.VISIBLE);
            popupCardView.animate().translationY(0)
                    .setDuration(300)
                    .setListener(null);
        } else {
            popupCardView.animate().translationY(popupView.getHeight())
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            popupView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * A tip is chosen at random only when showing. An empty tip array would make nextInt throw
     * IllegalArgumentException.
     */
    protected void togglePopup(boolean show){
        if(show) {
            String tip = popupMessages[(new Random()).nextInt(popupMessages.length)];
            ((TextView) popupView.findViewById(R.id.alamesa_popup_text)).setText(tip);
        }

        animatePopup(show);
    }

    private void onPopupClick(View view) {
        togglePopup(false);
    }

    /**
     * Shows the intent's "body" text instead of a random tip. A tap hides the popup through
     * animatePopup directly, and a broadcast that arrives while the popup is visible is dropped.
     */
    protected BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        private void hidePopup(View v) {
            animatePopup(false);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(popupView == null) {
                ViewGroup contentView = findViewById(android.R.id.content);
                View.inflate(context, R.layout.alamesa_popup_layout, contentView);
                popupView = contentView.findViewById(R.id.alamesa_popup_layout);
                ((TextView) popupView.findViewById(R.id.alamesa_popup_text)).setText(intent.getStringExtra("body"));
                popupView.setOnClickListener(this::hidePopup);
                animatePopup(true);
            } else if( popupView.getVisibility() == View.GONE) {
                ((TextView) popupView.findViewById(R.id.alamesa_popup_text)).setText(intent.getStringExtra("body"));
                animatePopup(true);
            }
        }
    };
}
