/*
 * Shows the restaurants that pass the shared filters as annotations on an SKMaps surface, lets the
 * user select one to slide up an info card, and can follow the device's GPS position. onCreate
 * restores the selection, viewport and filters from saved state or the launching intent. It then
 * either initializes the map library, whose callback onLibraryInitialized builds the UI, or builds
 * the UI at once. Once the surface exists, onSurfaceCreated loads annotations, restores the
 * selection or the viewport, and wires the tap, annotation and toolbar listeners.
 * selectedAnnotation, restaurantId and cardVisible together hold the selection, with -1 meaning
 * none, and filter changes reload the annotations off the UI thread through MapLoadTask.
 */
package com.ixnovik.app.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.Restaurant;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.util.StorageUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKDeveloperKeyException;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MapActivity extends AlamesaActivity implements SKMapsInitializationListener, SKMapSurfaceCreatedListener {
	/**
	 * Holds the views of the bottom info card, looked up once on first use in showRestaurantCard;
	 * cardHeight is the pixel distance used as translationY to slide the card out of sight, and 0
	 * slides it into place.
	 */
	class RestaurantCard {
		public TextView name, cuisine, price;
		public ImageView outOfMapButton, logo;
		public ViewGroup cardView;
		public int cardHeight;
	}

	/**
	 * Receives "filter_map_changed" local broadcasts, registered in initMapUi and unregistered in
	 * onDestroy; it retints the filter button to match whether any filter is active, then starts a
	 * fresh background reload.
	 */
	BroadcastReceiver mapFilterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int filterColor = RestaurantDatabase.filters.hasAnyFilter() ? R.color.alamesa_enabled : R.color.alamesa_white;
			((ImageView)toolbar.filterButton).setColorFilter(ContextCompat.getColor(context, filterColor));

			// Deselect the current annotation and reload the filtered ones
			deselectAnnotation();
			// cancel(false) does not interrupt the running task; its row loop checks isCancelled
			// and stops, and a cancelled AsyncTask never reaches onPostExecute, so only the newest
			// task writes annotations to the map.
			if(mapLoadTask != null)
				mapLoadTask.cancel(false);
			mapLoadTask = new MapLoadTask();
			mapLoadTask.execute();
		}
	};

	private class LocationUpdates implements LocationListener {
		/**
		 * Each fix moves the SDK's current-position marker, then pans and zooms to level 17 over
		 * 500 ms, so while following, the map keeps recentring on the user.
		 */
		public void onLocationChanged(Location location) {
			SKCoordinate coordinates = new SKCoordinate(location.getLatitude(), location.getLongitude());
			mapSurfaceView.setPositionAsCurrent(coordinates, 5, true);
			mapSurfaceView.animateToLocation(coordinates, 500);
			mapSurfaceView.setZoomSmooth(17, 500);
		}

		/**
		 * Losing the provider stops updates and hides the position icon, and following ends, so
		 * the next tap starts it again.
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if(status == LocationProvider.OUT_OF_SERVICE) {
				stopLocationUpdates();
				followUser = false;
			}
		}

		public void onProviderEnabled(String s) {
		}

		/**
		 * Turning GPS off in the system settings ends following the same way an out-of-service
		 * status does.
		 */
		public void onProviderDisabled(String s) {
			stopLocationUpdates();
			followUser = false;
		}
	}

	private SKMapViewHolder mapViewHolder;
	private SKMapSurfaceView mapSurfaceView;
	private MapLoadTask mapLoadTask;
	/**
	 * Maps each restaurant id to its annotation on the map; it is rebuilt together with the map's
	 * annotations by loadAnnotations and MapLoadTask, so lookups in onSurfaceCreated find what is
	 * drawn. A duplicate id keeps the last annotation.
	 */
	private HashMap<Integer, SKAnnotation> annotationsById;

	private LocationManager locationManager;
	private LocationUpdates locationListener;

	private RestaurantCard restaurantCard;
	private SKAnnotation selectedAnnotation;
	/**
	 * -1 means no selection; the value is saved in onSaveInstanceState, and only positive values
	 * reselect an annotation in onSurfaceCreated.
	 */
	private int restaurantId = -1;
	/**
	 * Tells showRestaurantCard whether to slide the card out before rebinding; it is set as soon
	 * as an animation starts, not when the animation ends.
	 */
	private boolean cardVisible = false;

	/**
	 * Set true in onResume. initMapUi can run after onResume when the library finishes
	 * initializing asynchronously, and setupMapSurface then resumes the holder itself.
	 */
	private Boolean libraryReady = false;
	/**
	 * comingFromDrawer stays true unless the activity was opened with a restaurantId extra; it
	 * picks the drawer or back icon, the filter button and the analytics event. followUser is true
	 * while location updates drive the camera.
	 */
	private boolean comingFromDrawer = true, followUser = false;
	private float currentZoom = 10.0f;
	/**
	 * Viewport applied in onSurfaceCreated when nothing is selected; onCreate fills it from saved
	 * state or from the state's centre coordinates.
	 */
	private double currentLat = 0.0, currentLon = 0.0;

	/**
	 * Synchronous rebuild, used once the surface exists. It clears the map and the index first, so
	 * a null cursor leaves an empty map, then adds one annotation per row and closes the cursor.
	 * Rows whose lat or long is NULL are skipped, since they have no position to place.
	 */
	private void loadAnnotations(SKMapSurfaceView mapSurface, Cursor filteredPoints) {
		int iidx, latidx, lonidx;

		mapSurface.deleteAllAnnotationsAndCustomPOIs();
		annotationsById.clear();

		if(filteredPoints == null) return;

		iidx = filteredPoints.getColumnIndex("id");
		latidx = filteredPoints.getColumnIndex("lat");
		lonidx = filteredPoints.getColumnIndex("long");
		while(filteredPoints.moveToNext()) {
			if(!filteredPoints.isNull(latidx) && !filteredPoints.isNull(lonidx)) {
				int id = filteredPoints.getInt(iidx);
				float lat = filteredPoints.getFloat(latidx);
				float lon = filteredPoints.getFloat(lonidx);

				SKAnnotation annotation = createAnnotation(id, lat, lon);
				mapSurface.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
				annotationsById.put(id, annotation);
			}
		}
		filteredPoints.close();
	}

	/**
	 * Same rebuild as loadAnnotations, but it can stop between rows. On cancellation the loop
	 * exits normally and the cursor is still closed. The rows are read in the background; the map
	 * and annotationsById change only on the UI thread, in onPostExecute, which a cancelled load
	 * never reaches.
	 */
	class MapLoadTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Filled only in doInBackground and read in onPostExecute; an AsyncTask runs once, so each
		 * reload uses a new task and a new list.
		 */
		private final ArrayList<SKAnnotation> annotations = new ArrayList<>();

		@Override
		protected Boolean doInBackground(Integer... params) {
			// When no surface is attached yet the result is false, and onPostExecute then leaves
			// the map untouched.
			SKMapSurfaceView mapSurface = mapViewHolder.getMapSurfaceView();
			if(mapSurface != null) {
				int iidx, latidx, lonidx;
				Cursor filteredPoints = RestaurantDatabase.getFilteredRestaurantLocations();

				if(filteredPoints != null) {
					iidx = filteredPoints.getColumnIndex("id");
					latidx = filteredPoints.getColumnIndex("lat");
					lonidx = filteredPoints.getColumnIndex("long");
					while(!isCancelled() && filteredPoints.moveToNext()) {
						if(!filteredPoints.isNull(latidx) && !filteredPoints.isNull(lonidx)) {
							int id = filteredPoints.getInt(iidx);
							float lat = filteredPoints.getFloat(latidx);
							float lon = filteredPoints.getFloat(lonidx);

							SKAnnotation annotation = new SKAnnotation(id);
							annotation.setLocation(new SKCoordinate(lat, lon));
							annotation.setMininumZoomLevel(5);
							// Same settings as createAnnotation: shown from zoom level 5, with
							// type 33, the type every unselected annotation carries.
							annotation.setAnnotationType(33);
							annotations.add(annotation);
						}
					}
					filteredPoints.close();
				}
			}

			return mapSurface != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result) return;
			SKMapSurfaceView mapSurface = mapViewHolder.getMapSurfaceView();
			// Clearing only here, rather than before the query, keeps the old annotations visible
			// while the rows load.
			mapSurface.deleteAllAnnotationsAndCustomPOIs();
			annotationsById.clear();
			for(SKAnnotation annotation : annotations) {
				mapSurface.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
				annotationsById.put(annotation.getUniqueID(), annotation);
			}
		}
	}

	/**
	 * With the GPS off only the dialog is shown and followUser stays off. Following then starts
	 * from onActivityResult once the provider is enabled.
	 */
	private void toggleFollowUser() {
		if(!followUser) {
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.activate_gps));
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), (dialog, id) -> openLocationSettings(dialog, id));
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, id) -> dialog.cancel());
				AlertDialog alert = builder.create();
				alert.show();
				return;
			} else {
				startLocationUpdates();
			}
		} else {
			stopLocationUpdates();
		}
		// The early return above skips this, so followUser changes only when updates were actually
		// started or stopped.
		followUser = !followUser;
	}

	/**
	 * Does nothing when nothing is selected. Otherwise it gives the annotation back the unselected
	 * type 33, slides the card away and clears both selection fields; the -1 keeps a later save
	 * from restoring the selection.
	 */
	private void deselectAnnotation() {
		if(selectedAnnotation != null) {
			selectedAnnotation.setAnnotationType(33);
			mapSurfaceView.updateAnnotation(selectedAnnotation);

			hideRestaurantCard();

			selectedAnnotation = null;
			restaurantId = -1;
		}
	}

	/**
	 * Builds the activity UI once the map library is ready, from onCreate or onLibraryInitialized;
	 * the map itself is usable only from onSurfaceCreated.
	 */
	private void initMapUi() {
		setupLayoutWithFlags(comingFromDrawer, comingFromDrawer, true, R.layout.map_activity, 1);

		toolbar.hideAllButtons();
		toolbar.title.setText(R.string.map_toolbar_title);
		toolbar.showView(toolbar.title);
		if(comingFromDrawer)
			toolbar.showView(toolbar.drawerNavIcon);
		else {
			toolbar.showView(toolbar.backNavIcon);
			toolbar.setBackListener();
		}

		// The listener instance is kept so that removeUpdates later unregisters the same object.
		locationManager = (LocationManager)getSystemService(android.content.Context.LOCATION_SERVICE);
		locationListener = new LocationUpdates();

		// Created before the surface listener is set, because onSurfaceCreated fills it.
		annotationsById = new HashMap<>();
		setupMapSurface();

		LocalBroadcastManager.getInstance(this).registerReceiver(mapFilterReceiver,  new IntentFilter("filter_map_changed"));
	}

	private void setupMapSurface() {
		mapViewHolder = findViewById(R.id.map_surface_holder);
		mapViewHolder.setMapSurfaceCreatedListener(this);
		if(libraryReady)
			mapViewHolder.onResume();
	}

	/**
	 * On the first call it looks up the card views and converts the 100dp height to pixels. The
	 * restaurant and logo are fetched now so that the animation listener can bind them later. If a
	 * card is already up, it slides down, rebinds at the end of that animation and slides back;
	 * otherwise it binds and slides up at once.
	 */
	private void showRestaurantCard(int restaurantId) {
		if(restaurantCard == null) {
			restaurantCard = new RestaurantCard();
			restaurantCard.cardView = findViewById(R.id.map_restaurant_info_card);

			restaurantCard.name = restaurantCard.cardView.findViewById(R.id.map_restaurant_name);
			restaurantCard.cuisine = restaurantCard.cardView.findViewById(R.id.map_restaurant_cuisine);
			restaurantCard.price = restaurantCard.cardView.findViewById(R.id.map_card_price_text);
			restaurantCard.outOfMapButton = restaurantCard.cardView.findViewById(R.id.map_restaurant_out_map);
			restaurantCard.logo = restaurantCard.cardView.findViewById(R.id.map_restaurant_logo);
			restaurantCard.cardView.setOnClickListener((view) -> onRestaurantCardClick(view));

			// Card height: 100dp converted to pixels
			final float scale = getResources().getDisplayMetrics().density;
			// Rounds to the nearest pixel: density 2.0 gives 100*2+0.5 = 200.5, cast to 200;
			// density 1.5 gives 150.5, cast to 150.
			restaurantCard.cardHeight = (int)(100*scale+0.5f);
		}

		final Restaurant restaurant = RestaurantDatabase.getRestaurantDetails(restaurantId);
		final Bitmap profile = RestaurantDatabase.getProfileBitmap(restaurantId);

		if (cardVisible) {
			restaurantCard.cardView.animate()
				.translationY(restaurantCard.cardHeight)
				.setDuration(250)
				.setListener(new AnimatorListenerAdapter() {
				 @Override
				 public void onAnimationEnd(Animator animation) {
					 bindRestaurantCard(restaurant, profile);
					 // The view's animator keeps its listener, so setListener(null) here and in
					 // the other card animations matters; left in place, this rebind-and-slide-up
					 // would run again at the end of every later card animation.
					 restaurantCard.cardView.animate()
							.translationY(0)
							.setDuration(250)
							.setListener(null);
				 }
			 });
		} else {
			bindRestaurantCard(restaurant, profile);
			restaurantCard.cardView.animate()
				.translationY(0)
				.setDuration(250)
				.setListener(null);
		}
		cardVisible = true;
	}

	/**
	 * Marks the card hidden before the slide finishes and returns the animator, with its listener
	 * cleared so an earlier rebind listener cannot fire.
	 */
	private ViewPropertyAnimator hideRestaurantCard() {
		cardVisible = false;
		return restaurantCard.cardView.animate()
			.translationY(restaurantCard.cardHeight)
			.setDuration(250)
			.setListener(null);
	}

	/**
	 * Builds an unselected annotation keyed by the restaurant id, so getUniqueID later gives back
	 * the id used for the details and the card.
	 */
	private SKAnnotation createAnnotation(int id, float lat, float lon) {
		SKAnnotation annotation = new SKAnnotation(id);
		annotation.setLocation(new SKCoordinate(lat, lon));
		annotation.setMininumZoomLevel(5);
		annotation.setAnnotationType(33);
		return annotation;
	}

	private void bindRestaurantCard(Restaurant restaurant, Bitmap profile) {
		restaurantCard.name.setText(restaurant.name);
		restaurantCard.cuisine.setText(restaurant.cuisine);
		restaurantCard.price.setText(LookupTables.priceRanks.get(restaurant.priceRank));
		// The listener is replaced on every bind, so it always opens the restaurant now shown.
		restaurantCard.outOfMapButton.setOnClickListener((view) -> openExternalMap(restaurant, view));

		if(profile != null)
			restaurantCard.logo.setImageBitmap(profile);
		else
			restaurantCard.logo.setImageResource(R.drawable.default_profile);

		// The tag uses the restaurantId field, not the restaurant object. onRestaurantCardClick
		// opens the details screen only for tags of 0 or more, so -1 makes the card do nothing for
		// restaurants without details.
		if(restaurant.hasDetails)
			restaurantCard.cardView.setTag(restaurantId);
		else
			restaurantCard.cardView.setTag(-1);
	}

	/**
	 * Returns true only when fine location is already granted. Otherwise it asks for it, with a
	 * toast explaining why when the system says a rationale is due, and returns false; the answer
	 * comes back in onRequestPermissionsResult under request code 15.
	 */
	private Boolean checkLocationPermission() {
		// Runtime permission check
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(MapActivity.this, R.string.location_need_explanation, Toast.LENGTH_LONG).show();
			}
			ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 15);
			return false;
		}
		return true;
	}

	/**
	 * Reverses startLocationUpdates: unregisters the listener, resets the button tint and hides
	 * the position marker. Both methods use mapSurfaceView, which is set only in onSurfaceCreated,
	 * where the location button is also wired.
	 */
	private void stopLocationUpdates() {
		locationManager.removeUpdates(locationListener);
		((ImageView) toolbar.locationButton).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.alamesa_white));
		mapSurfaceView.getMapSettings().setCurrentPositionShown(false);
		mapSurfaceView.showCurrentPositionIconForCcp(false);
	}

	private void startLocationUpdates() {
		// Updates come at most every 1000 ms and only after 5 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 5, locationListener);
		((ImageView) toolbar.locationButton).setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.alamesa_enabled));
		mapSurfaceView.showCurrentPositionIconForCcp(true);
		mapSurfaceView.getMapSettings().setCurrentPositionShown(true);
	}

	private void onFiltersClick(View view) {
		drawer.openFilterDrawer();
		Bundle bundle = new Bundle();
		bundle.putString("action", "show_filters");
		if(analytics != null)
			analytics.logEvent("map", bundle);
	}

	private void onRestaurantCardClick(View view) {
		// The tag was set by bindRestaurantCard.
		int restaurantId = (int)view.getTag();
		if(restaurantId >= 0) {
			Intent intent = new Intent(getBaseContext(), RestaurantActivity.class);
			intent.putExtra("restaurantId", restaurantId);
			startActivity(intent);
		}
	}

	private void onLocationButtonClick(View view) {
		if(checkLocationPermission())
			toggleFollowUser();
	}

	/**
	 * Runs on each creation, before library initialization; the stored version check makes the
	 * update request happen once, and never on a first run.
	 */
	private void updateMapsSdkIfNeeded() {
		if(!AppPreferences.isFirstTime() && AppPreferences.getSdkMapVersion() < 320) {
			// Update the skmaps library the first time this version runs.
			AppPreferences.setSdkMapVersion(320);
			SKMaps.getInstance().updateToLatestSDKVersion = true;
		}
	}

	private void openLocationSettings(DialogInterface dialog, int id) {
		Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		try {
			// Request code 3000 is matched in onActivityResult, which starts following if GPS was
			// enabled; when no settings screen exists, the failure is ignored and nothing changes.
			startActivityForResult(settingsIntent, 3000);
		} catch(ActivityNotFoundException e) {
		}
	}

	private void openExternalMap(Restaurant restaurant, View view) {
		// Locale.US keeps a dot as the decimal sign, and %f prints six decimals, so latitude 19.5
		// becomes 19.500000. The name is percent-encoded, a space becoming %20, and placed in
		// parentheses after the query coordinates.
		String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f (%s)", restaurant.latitude, restaurant.longitude, restaurant.latitude, restaurant.longitude, Uri.encode(restaurant.name));
		Intent externalMapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

		try {
			// Any failure to start the chooser shows a toast instead.
			startActivity(Intent.createChooser(externalMapIntent, getString(R.string.map_external_map)));
		} catch(Exception e) {
			Toast.makeText(this, R.string.map_no_external_map, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSurfaceCreated(SKMapViewHolder mapHolder) {
		mapSurfaceView = mapViewHolder.getMapSurfaceView();
		Cursor filteredPoints = RestaurantDatabase.getFilteredRestaurantLocations();
		loadAnnotations(mapSurfaceView, filteredPoints);

		if(restaurantId > 0) {
			selectedAnnotation = annotationsById.get(restaurantId);
			// The selected restaurant may be excluded by the filters; it is then added on its own
			// from its stored coordinates so it can still be highlighted.
			if(selectedAnnotation == null) {
				Restaurant restaurant = RestaurantDatabase.getRestaurantDetails(restaurantId);
				selectedAnnotation = createAnnotation(restaurantId, restaurant.latitude, restaurant.longitude);
				mapSurfaceView.addAnnotation(selectedAnnotation, SKAnimationSettings.ANIMATION_NONE);
				annotationsById.put(restaurantId, selectedAnnotation);
			}

			// Highlight annotation
			selectedAnnotation.setAnnotationType(39);
			mapSurfaceView.updateAnnotation(selectedAnnotation);
			mapSurfaceView.animateToLocation(selectedAnnotation.getLocation(), 500);
			mapSurfaceView.setZoomSmooth(17, 500);

			showRestaurantCard(restaurantId);
		} else {
			mapSurfaceView.animateToLocation(new SKCoordinate(currentLat, currentLon), 500);
			mapSurfaceView.setZoom(currentZoom);
		}

		mapViewHolder.setMapTapListener(new SKMapTapListener() {
			@Override
			public void onSingleTap(SKScreenPoint point) {
				// A tap on the map itself clears the selection.
				deselectAnnotation();
			}

			@Override
			public void onDoubleTap(SKScreenPoint point) {
			}

			@Override
			public void onLongPress(SKScreenPoint point) {
			}
		});

		mapViewHolder.setMapAnnotationListener(new SKAnnotationListener() {
			@Override
			public void onAnnotationSelected(SKAnnotation annotation) {
				// The previous selection always returns to type 33; tapping the same annotation
				// again deselects it and hides the card instead of reselecting it.
				if(selectedAnnotation != null) {
					selectedAnnotation.setAnnotationType(33);
					mapSurfaceView.updateAnnotation(selectedAnnotation);

					if(selectedAnnotation.getUniqueID() == annotation.getUniqueID()) {
						selectedAnnotation = null;
						restaurantId = -1;
						hideRestaurantCard();
						return;
					}
				}

				// Following would keep pulling the camera back to the user's position, away from
				// the chosen restaurant, so it is turned off first; with followUser true,
				// toggleFollowUser only stops updates.
				if(followUser)
					toggleFollowUser();

				selectedAnnotation = annotation;
				restaurantId = annotation.getUniqueID();
				selectedAnnotation.setAnnotationType(39);
				mapSurfaceView.animateToLocation(selectedAnnotation.getLocation(), 500);
				mapSurfaceView.updateAnnotation(selectedAnnotation);

				showRestaurantCard(restaurantId);
			}
		});

		final View loading = findViewById(R.id.map_loading);
		// The overlay fades over 300 ms and is then set to GONE, so it no longer covers the map.
		loading.animate()
				.alpha(0)
				.setDuration(300)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						loading.setVisibility(View.GONE);
					}
				});

		toolbar.locationButton.setOnClickListener(view -> onLocationButtonClick(view));
		toolbar.showView(toolbar.locationButton);
		// Resumes following restored from saved state, but only while the permission is still
		// granted; the GPS provider is not rechecked here.
		if(followUser)
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				startLocationUpdates();
		// The filter button and its tint appear only in drawer mode; a map opened for one
		// restaurant has no filtering.
		if(comingFromDrawer) {
			toolbar.filterButton.setOnClickListener(view -> onFiltersClick(view));
			toolbar.showView(toolbar.filterButton);
			int filterColor = RestaurantDatabase.filters.hasAnyFilter() ? R.color.alamesa_enabled : R.color.alamesa_white;
			((ImageView)toolbar.filterButton).setColorFilter(ContextCompat.getColor(this, filterColor));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the GPS state decides, not resultCode; if the user enabled GPS in the settings
		// screen opened by openLocationSettings, following starts here.
		if(requestCode == 3000 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startLocationUpdates();
			followUser = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(analytics == null)
			analytics = FirebaseAnalytics.getInstance(this);

		Bundle intentBundle = getIntent().getExtras();
		Bundle bundle = new Bundle();
		// Saved state wins over the intent. It carries restaurantId only when onSaveInstanceState
		// ran with a surface, and that same call saved the rest.
		if(savedInstanceState != null && savedInstanceState.containsKey("restaurantId")) {
			this.restaurantId = savedInstanceState.getInt("restaurantId");
			this.comingFromDrawer = savedInstanceState.getBoolean("comingFromDrawer");
		} else if(intentBundle != null && intentBundle.containsKey("restaurantId")) {
			this.restaurantId = intentBundle.getInt("restaurantId");
			// Opening the map for one restaurant means back navigation and no filter controls.
			this.comingFromDrawer = false;
		}

		if(comingFromDrawer) {
			int stateId = AppPreferences.getState();
			bundle.putString("state", LookupTables.states.get(stateId));
			bundle.putString("action", "show");
			if(analytics != null)
				analytics.logEvent("map", bundle);

			// Index 0 is used as latitude and index 1 as longitude; they are the defaults when
			// saved values are missing.
			float[] coordinates = RestaurantDatabase.getStateCoordinates(AppPreferences.getState());
		 	if(savedInstanceState != null) {
				this.currentZoom = savedInstanceState.getFloat("currentZoom", 10.0f);
				this.currentLat = savedInstanceState.getDouble("currentLat", coordinates[0]);
				this.currentLon = savedInstanceState.getDouble("currentLon", coordinates[1]);
				this.followUser = savedInstanceState.getBoolean("followUser", false);

				// Filters are reinstated here because onDestroy clears the shared filters whenever
				// the activity is torn down, including on recreation.
				ArrayList<Integer> priceList = savedInstanceState.getIntegerArrayList("priceFilter");
				if(priceList != null)
					RestaurantDatabase.filters.setList(RestaurantDatabase.FilterState.FilterType.Price, priceList);

				ArrayList<Integer> cuisineList = savedInstanceState.getIntegerArrayList("cuisineFilter");
				if(cuisineList != null)
					RestaurantDatabase.filters.setList(RestaurantDatabase.FilterState.FilterType.Cuisine, cuisineList);
			} else {
				// By default, go to the state's center
				this.currentLat = coordinates[0];
				this.currentLon = coordinates[1];
			}
		} else {
			bundle.putInt("restaurant_id", this.restaurantId);
			bundle.putString("action", "show_map");
			if(analytics != null)
				analytics.logEvent("restaurant", bundle);
		}

		try {
			updateMapsSdkIfNeeded();

			if(!SKMaps.getInstance().isSKMapsInitialized()) {
				String resDirectory = "";
				String storagePath = StorageUtils.getStoragePath(this);
				if(storagePath != null)
					resDirectory = storagePath + "/SKMaps/";

				// create map settings object
				SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
				// set paths to map resources
				mapsInitSettings.setMapResourcesPath(resDirectory);
				mapsInitSettings.setPreinstalledMapsPath(resDirectory + "PreinstalledMaps/");
				mapsInitSettings.setConnectivityMode(2);

				// Initialization finishes in onLibraryInitialized, which builds the UI only on
				// success.
				SKMaps.getInstance().initializeSKMaps(getApplication(), this, mapsInitSettings);
			} else {
				initMapUi();
			}
		} catch(SKDeveloperKeyException e) {
			// A developer key problem leaves the activity without map UI and shows an error
			// instead.
			e.printStackTrace();
			StorageUtils.showApiKeyError(this);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mapFilterReceiver);
		if(locationManager != null)
			locationManager.removeUpdates(locationListener);
		// The filters are shared with Home, which listens for "filter_changed".
		RestaurantDatabase.filters.clearAll("filter_changed");
		super.onDestroy();
	}

	@Override
	public void onLibraryInitialized(boolean success) {
		AppPreferences.mapLibraryInitialized = success;
		// On failure the activity stays without map UI.
		if(success) {
			initMapUi();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The holder is null until initMapUi runs.
		if(this.mapViewHolder != null)
			mapViewHolder.onPause();
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			// Code 15 matches checkLocationPermission; a grant completes the click that asked for
			// it by toggling following.
			case 15: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					toggleFollowUser();
				else
					Toast.makeText(MapActivity.this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show();
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the holder check, so an initMapUi that runs after this point resumes the
		// holder in setupMapSurface.
		libraryReady = true;
		if(this.mapViewHolder != null)
			mapViewHolder.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved before the surface exists; onCreate then finds no restaurantId key and
		// falls back to the intent and the defaults.
		if(mapSurfaceView != null) {
			outState.putFloat("currentZoom", mapSurfaceView.getZoomLevel());
			outState.putDouble("currentLat", mapSurfaceView.getMapCenter().getLatitude());
			outState.putDouble("currentLon", mapSurfaceView.getMapCenter().getLongitude());
			outState.putBoolean("followUser", this.followUser);
			// The filter lists are copied into new ArrayLists, as putIntegerArrayList requires.
			outState.putIntegerArrayList("priceFilter", new ArrayList<>(RestaurantDatabase.filters.listFor(RestaurantDatabase.FilterState.FilterType.Price)));
			outState.putIntegerArrayList("cuisineFilter", new ArrayList<>(RestaurantDatabase.filters.listFor(RestaurantDatabase.FilterState.FilterType.Cuisine)));
			outState.putInt("restaurantId", restaurantId);
			outState.putBoolean("comingFromDrawer", comingFromDrawer);
		}
	}
}
