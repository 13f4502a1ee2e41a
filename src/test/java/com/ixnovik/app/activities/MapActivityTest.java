/*
 * Exercises the map screen with the map SDK's testing hooks and Robolectric shadows: annotations
 * for the filtered restaurants, reloads when a filter changes, the card shown on a tap, centring
 * when opened for one restaurant, the location permission and GPS flow, and what leaving releases.
 * setUp opens the English sample database, makes AsyncTasks run inline and initialises the SDK's
 * testing state; tearDown resets it. Filters are changed through the static
 * RestaurantDatabase.filters with the "filter_map_changed" tag, and idle() then runs the main
 * looper for 400 ms so broadcasts, loads and animations settle. Helpers read annotations by unique
 * ID, turn map coordinates into synthetic taps, and inspect the shadow of the screen's
 * LocationManager.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.RestaurantDatabase.FilterState.FilterType;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMapsTesting;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SampleDatabase;

/**
 * J22, the map screen, on the sample database (English): ESQUINA (Cuban + Seafood, moderate) and
 * FARO (Seafood, expensive) have a location; ROMA has none and CERRADO is out of service.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The Robolectric application, used to build intents, read strings and grant permissions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // English is asked for so the card texts match the English names checked below, such as
        // "Moderate".
        openSampleDatabase("en");
        // MapLoadTask's rows load at once, on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without this the screen shows the key error instead of a map, as the first test checks.
        SKMapsTesting.initialize();
    }

    @After
    public void tearDown() {
        SKMapsTesting.reset();
    }

    @Test
    public void asShippedTheMapShowsTheKeyErrorAndNoMap() {
        // Resetting before the build leaves the SDK uninitialised, so no surface holder is added
        // and the dialog with the key message is shown instead.
        SKMapsTesting.reset();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("API_KEY not set", shadowOf(dialog).getMessage().toString());
        assertNull(map.findViewById(R.id.map_surface_holder));
    }

    @Test
    public void fromTheDrawerTheMapShowsTheFilteredRestaurantsAndReloadsOnAFilterChange() {
        // An intent without a restaurantId is the drawer case: every located restaurant that
        // passes the filters is drawn.
        MapActivity map = open(new Intent(app, MapActivity.class)).get();
        SKMapSurfaceView surface = surface(map);

        assertEquals(Arrays.asList(SampleDatabase.ESQUINA, SampleDatabase.FARO), ids(surface));
        assertEquals(23.1136, surface.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-82.3666, surface.getMapCenter().getLongitude(), 1e-4);
        assertEquals(10f, surface.getZoomLevel(), 0f);
        assertEquals(View.VISIBLE, map.toolbar.filterButton.getVisibility());

        // What the map's filter drawer does when a price is picked
        RestaurantDatabase.filters.addId(FilterType.Price, SampleDatabase.MODERATE, "filter_map_changed");
        // Moderate is ESQUINA's price and FARO is expensive, so only ESQUINA remains.
        idle();
        assertEquals(Arrays.asList(SampleDatabase.ESQUINA), ids(surface));

        RestaurantDatabase.filters.clearType(FilterType.Price, "filter_map_changed");
        // Neither located restaurant is Italian (ESQUINA is Cuban and Seafood, FARO Seafood), so
        // the price filter is cleared first and the cuisine filter then leaves an empty map.
        RestaurantDatabase.filters.addId(FilterType.Cuisine, SampleDatabase.ITALIAN, "filter_map_changed");
        idle();
        assertEquals(Arrays.asList(), ids(surface));
    }

    @Test
    public void aFilterChangeReadsTheRowsInTheBackgroundAndChangesTheMapOnTheUiThread() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued here instead of run, so the test can run one on a thread of its own.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MapActivity map = open(new Intent(app, MapActivity.class)).get();
        SKMapSurfaceView surface = surface(map);
        // Dropping what opening queued makes loads.get(0) the load started by the filter change
        // below.
        loads.clear();

        RestaurantDatabase.filters.addId(FilterType.Price, SampleDatabase.MODERATE, "filter_map_changed");
        idle();
        // The load runs on another thread and is joined, so reading the rows is finished before
        // the main looper has run any of the posted work.
        Thread background = new Thread(loads.get(0));
        background.start();
        background.join();
        // the rows are read; the map the user is touching stays as it is until the UI thread runs
        assertEquals(Arrays.asList(SampleDatabase.ESQUINA, SampleDatabase.FARO), ids(surface));
        // Only when the main looper runs does the queued map change take effect.
        idle();
        assertEquals(Arrays.asList(SampleDatabase.ESQUINA), ids(surface));
    }

    @Test
    public void tappingAnAnnotationShowsItsCardAndTheCardOpensTheRestaurant() {
        MapActivity map = open(new Intent(app, MapActivity.class)).get();
        SKMapSurfaceView surface = surface(map);
        SKAnnotation esquina = annotation(surface, SampleDatabase.ESQUINA);
        View card = map.findViewById(R.id.map_restaurant_info_card);
        // The card starts pushed below its place, with a positive translation.
        assertTrue(card.getTranslationY() > 0);

        // tap converts the annotation's coordinate to a screen point, so the tap lands on the
        // annotation itself.
        tap(surface, esquina.getLocation());
        // A selected annotation's type turns to 39, and the map centres on it while the card
        // slides up to a translation of 0.
        assertEquals(39, esquina.getAnnotationType());
        assertEquals(esquina.getLocation().getLatitude(), surface.getMapCenter().getLatitude(), 1e-6);
        assertEquals(0f, card.getTranslationY(), 0f);
        assertEquals("La Esquina Azul", text(map, R.id.map_restaurant_name));
        assertEquals("Cuban, Seafood", text(map, R.id.map_restaurant_cuisine));
        assertEquals("Moderate", text(map, R.id.map_card_price_text));
        // The logo is the restaurant's own 8-pixel profile picture, not the default one
        ImageView logo = map.findViewById(R.id.map_restaurant_logo);
        assertEquals(8, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        // A click on the card starts the restaurant screen with the selected annotation's ID as
        // restaurantId.
        card.performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SampleDatabase.ESQUINA, started.getIntExtra("restaurantId", -1));

        // Tapping it again deselects it; so does a tap on the map after another selection
        tap(surface, esquina.getLocation());
        // Deselecting sets the type back to 33 and hides the card again.
        assertEquals(33, esquina.getAnnotationType());
        assertTrue(card.getTranslationY() > 0);
        SKAnnotation faro = annotation(surface, SampleDatabase.FARO);
        tap(surface, faro.getLocation());
        assertEquals(39, faro.getAnnotationType());
        assertEquals("El Faro", text(map, R.id.map_restaurant_name));
        SKScreenPoint point = surface.coordinateToPoint(faro.getLocation());
        // A point 200 pixels to the right of FARO falls on empty map, which clears the selection.
        tapAt(surface, point.getX() + 200, point.getY());
        assertEquals(33, faro.getAnnotationType());
        assertTrue(card.getTranslationY() > 0);
    }

    @Test
    public void tappingAnotherAnnotationSwapsTheCardOnceAndTheAnimationThenStops() {
        MapActivity map = open(new Intent(app, MapActivity.class)).get();
        SKMapSurfaceView surface = surface(map);
        View card = map.findViewById(R.id.map_restaurant_info_card);
        tap(surface, annotation(surface, SampleDatabase.ESQUINA).getLocation());

        // A card bound again would be bound every 250 ms and the looper would never idle: fail then
        List<String> bound = new ArrayList<>();
        ((TextView) map.findViewById(R.id.map_restaurant_name)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                bound.add(s.toString());
                // The watcher fails as soon as the name is set a second time, so a repeated
                // binding stops the test inside the listener.
                assertEquals(Arrays.asList("El Faro"), bound);
            }
        });
        tap(surface, annotation(surface, SampleDatabase.FARO).getLocation());
        // Two seconds spans several 250 ms intervals, enough for a repeated binding to show
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Arrays.asList("El Faro"), bound);
        assertEquals(0f, card.getTranslationY(), 0f);
    }

    @Test
    public void openedFromARestaurantItCentresOnItEvenWhenItIsFilteredOut() {
        // CHEAP matches neither located restaurant, yet the restaurant the screen is opened for
        // must still be drawn and selected.
        RestaurantDatabase.filters.setList(FilterType.Price, new ArrayList<>(Arrays.asList(SampleDatabase.CHEAP)));
        MapActivity map = open(restaurantIntent(SampleDatabase.ESQUINA)).get();
        SKMapSurfaceView surface = surface(map);

        SKAnnotation esquina = annotation(surface, SampleDatabase.ESQUINA);
        // Opened for one restaurant, the map starts with it selected (type 39), centred on its own
        // coordinates at zoom 17, with its card filled in.
        assertEquals(39, esquina.getAnnotationType());
        assertEquals(23.1392, surface.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-82.3830, surface.getMapCenter().getLongitude(), 1e-4);
        assertEquals(17f, surface.getZoomLevel(), 0f);
        assertEquals("La Esquina Azul", text(map, R.id.map_restaurant_name));
        assertEquals(View.VISIBLE, map.toolbar.backNavIcon.getVisibility());
        // In this mode the toolbar shows back instead of the filter button, and no filter drawer
        // is built.
        assertEquals(View.GONE, map.toolbar.filterButton.getVisibility());
        assertNull(map.drawer);
    }

    @Test
    public void theExternalMapButtonSendsAGeoIntent() {
        MapActivity map = open(restaurantIntent(SampleDatabase.ESQUINA)).get();

        map.findViewById(R.id.map_restaurant_out_map).performClick();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent geo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Both the path and the q parameter carry the coordinates with six decimals, and the name
        // follows in parentheses with its spaces written as %20.
        assertEquals("geo:23.139200,-82.383003?q=23.139200,-82.383003 (La%20Esquina%20Azul)", geo.getDataString());
    }

    @Test
    public void theLocationButtonAsksForThePermissionThenFollowsTheFixes() {
        MapActivity map = open(new Intent(app, MapActivity.class)).get();
        SKMapSurfaceView surface = surface(map);
        gpsEnabled(map, true);

        map.toolbar.locationButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        // grant and the denial test answer with the same code 15, so the screen's request code and
        // these calls must stay equal.
        assertEquals(15, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // grant both sets the shadow permission and delivers the result callback, so the screen
        // sees the permission whether it checks the callback or asks the system.
        grant(map);
        shadowOf(locationManager(map)).simulateLocation(fix(23.05, -82.30));
        idle();
        // Each fix centres the map on it at zoom 17 while following is on.
        assertEquals(23.05, surface.getMapCenter().getLatitude(), 1e-6);
        assertEquals(-82.30, surface.getMapCenter().getLongitude(), 1e-6);
        assertEquals(17f, surface.getZoomLevel(), 0f);

        // A second tap stops following: later fixes leave the map where it is
        map.toolbar.locationButton.performClick();
        shadowOf(locationManager(map)).simulateLocation(fix(22.0, -80.0));
        idle();
        assertEquals(23.05, surface.getMapCenter().getLatitude(), 1e-6);
    }

    @Test
    public void withoutThePermissionOrTheGpsTheMapSaysSoAndOffersTheSettings() {
        MapActivity map = open(new Intent(app, MapActivity.class)).get();

        // A denial shows the toast and starts no GPS updates.
        map.onRequestPermissionsResult(15, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(locationRequests(map).isEmpty());

        // With the permission granted but GPS off, the screen asks for GPS instead of requesting
        // updates.
        gpsEnabled(map, false);
        grant(map);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.activate_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for result with code 3000, and no updates are requested
        // before it returns.
        assertEquals(3000, settings.requestCode);
        assertTrue(locationRequests(map).isEmpty());

        // Back from the settings with the GPS on, the map follows the fixes
        gpsEnabled(map, true);
        // Even a cancelled result starts the updates, as long as GPS is now enabled.
        shadowOf(map).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(locationRequests(map).isEmpty());
    }

    @Test
    public void leavingTheMapClearsTheFiltersTellsHomeAndReleasesItsListeners() {
        // A filter set before opening must be cleared when the screen is destroyed.
        RestaurantDatabase.filters.setList(FilterType.Cuisine, new ArrayList<>(Arrays.asList(SampleDatabase.SEAFOOD)));
        ActivityController<MapActivity> controller = open(new Intent(app, MapActivity.class));
        MapActivity map = controller.get();
        SKMapSurfaceView surface = surface(map);
        gpsEnabled(map, true);
        grant(map);
        assertFalse(locationRequests(map).isEmpty());
        List<String> heard = new ArrayList<>();
        BroadcastReceiver home = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // This receiver stands in for the home screen, which listens for "filter_changed".
        LocalBroadcastManager.getInstance(app).registerReceiver(home, new IntentFilter("filter_changed"));

        // Destroying clears the filters, sends "filter_changed" exactly once and stops the GPS
        // requests; idle lets the local broadcast be delivered.
        controller.pause().stop().destroy();
        idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(home);

        assertFalse(RestaurantDatabase.filters.hasAnyFilter());
        assertEquals(Arrays.asList("filter_changed"), heard);
        assertTrue(locationRequests(map).isEmpty());
        // A later filter change no longer reaches the closed map
        RestaurantDatabase.filters.addId(FilterType.Price, SampleDatabase.EXPENSIVE, "filter_map_changed");
        idle();
        // A live map would have dropped ESQUINA, which is not expensive; both annotations remain
        // because the destroyed screen no longer reloads.
        assertEquals(Arrays.asList(SampleDatabase.ESQUINA, SampleDatabase.FARO), ids(surface));
    }

    @Test
    public void turningTheScreenKeepsTheMapFilters() {
        ActivityController<MapActivity> controller = open(new Intent(app, MapActivity.class));
        RestaurantDatabase.filters.addId(FilterType.Price, SampleDatabase.MODERATE, "filter_map_changed");
        idle();

        // recreate rebuilds the activity as a configuration change does; the price filter survives
        // it and the new map shows only ESQUINA.
        controller.recreate();
        idle();

        assertEquals(Arrays.asList(SampleDatabase.MODERATE), RestaurantDatabase.filters.listFor(FilterType.Price));
        assertEquals(Arrays.asList(SampleDatabase.ESQUINA), ids(surface(controller.get())));
    }

    private ActivityController<MapActivity> open(Intent intent) {
        // setup runs create, start and resume; the idle that follows lets the first load and its
        // posted work finish.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        idle();
        return controller;
    }

    private Intent restaurantIntent(int restaurantId) {
        return new Intent(app, MapActivity.class).putExtra("restaurantId", restaurantId);
    }

    private static SKMapSurfaceView surface(MapActivity map) {
        SKMapSurfaceView surface = ((SKMapViewHolder) map.findViewById(R.id.map_surface_holder)).getMapSurfaceView();
        // Failing here makes a missing map, for example when the SDK is not initialised, an
        // assertion error rather than a NullPointerException later.
        assertNotNull(surface);
        return surface;
    }

    private static List<Integer> ids(SKMapSurfaceView surface) {
        List<Integer> ids = new ArrayList<>();
        // The IDs come in the order the surface returns its annotations, which the list
        // comparisons rely on.
        for (SKAnnotation annotation : surface.getAnnotations()) ids.add(annotation.getUniqueID());
        return ids;
    }

    private static SKAnnotation annotation(SKMapSurfaceView surface, int id) {
        for (SKAnnotation annotation : surface.getAnnotations())
            if (annotation.getUniqueID() == id) return annotation;
        // A missing annotation fails the test with the ID that was looked for.
        throw new AssertionError("no annotation " + id);
    }

    private static String text(MapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static void tap(SKMapSurfaceView surface, SKCoordinate where) {
        SKScreenPoint point = surface.coordinateToPoint(where);
        tapAt(surface, point.getX(), point.getY());
    }

    /** A single tap as a finger makes it; the map confirms it once no second tap follows. */
    private static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting 400 ms past the double-tap timeout lets the gesture be confirmed as a single tap
        // and the card animation that follows run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 400));
    }

    private void grant(MapActivity map) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(15, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The screen's own location service, the one it asks for fixes. */
    private static LocationManager locationManager(MapActivity map) {
        return (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void gpsEnabled(MapActivity map, boolean enabled) {
        shadowOf(locationManager(map)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * An empty list means the screen holds no GPS location updates.
     */
    private static List<?> locationRequests(MapActivity map) {
        ShadowLocationManager shadow = shadowOf(locationManager(map));
        return shadow.getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime clock are set so the fix carries a
        // current time on either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void idle() {
        // 400 ms of looper time lets posted work, broadcasts and short animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
