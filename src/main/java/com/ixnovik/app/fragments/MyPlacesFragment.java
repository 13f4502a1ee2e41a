/*
 * Shows one of the user's saved restaurant lists (wish, favorites or visited), chosen by the
 * "type" argument. The saved ids live in a PreferencesStore under a resource string picked from
 * the type. The loader joins them into a comma list and queries
 * RestaurantDatabase.getRestaurantsByIds. It reloads on language and database broadcasts, on each
 * onResume, and after removePlace. When the list is empty, a tutorial view shows a sentence with
 * an inline tinted icon. That text is cached per type and rebuilt when the language changes.
 */
package com.ixnovik.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.ObservingCursorLoader;
import com.ixnovik.app.custom.SpacingItemDecoration;
import com.ixnovik.app.database.PreferencesStore;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.PlacesAdapter;
import com.ixnovik.app.util.AppUtils;

import net.sqlcipher.Cursor;

public class MyPlacesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Constant names must match the "type" argument string, which onCreate parses with valueOf.
     */
    public enum MyPlacesType {
        Wish, Favorites, Visited
    }

    View rootView;
    PlacesAdapter adapter;
    /**
     * Store key for this list's ids, used both by the loader query and by removePlace.
     */
    String listTitle;
    PreferencesStore repository;
    MyPlacesType type;
    /**
     * Cached tutorial texts; null means "build on next updateTutorial". Only the one matching type
     * is used by an instance.
     */
    SpannableString wishTutorialText, favoritesTutorialText, visitedTutorialText;

    public MyPlacesFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment is passed as the adapter's last argument.
        adapter = new PlacesAdapter(getContext(), null, null, this);

        repository = new PreferencesStore(getContext(), getString(R.string.alamesa_places));

        type = MyPlacesType.valueOf(getArguments().getString("type"));
        // The three cases cover every MyPlacesType, so listTitle is always set.
        switch (type) {
            case Wish: listTitle = getString(R.string.alamesa_places_planned); break;
            case Visited: listTitle = getString(R.string.alamesa_places_visited); break;
            case Favorites: listTitle = getString(R.string.alamesa_places_favorite); break;
        }

        // Only language changes are listened for, because the tutorial text is the only thing here
        // that holds localized strings.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearReceiver, new IntentFilter("lang_changed"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        ObservingCursorLoader loader = new ObservingCursorLoader(getContext()) {
            @Override
            public Cursor query() {
                // Saved ids are joined with commas, for example [12, 40, 7] becomes "12,40,7",
                // before being passed to the database query.
                return RestaurantDatabase.getRestaurantsByIds(TextUtils.join(",", repository.getIntList(listTitle)));
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("lang_changed");
        filter.addAction("db_changed");
        loader.setContentFilter(filter);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.updateCursor(data, true);
        rootView.findViewById(R.id.my_places_loading).setVisibility(View.GONE);

        // Emptiness is read from the adapter after the update rather than from the cursor
        // directly.
        boolean isEmpty = adapter.getItemCount() == 0;

        View tutorialView = rootView.findViewById(R.id.my_places_tutorial);
        tutorialView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.my_places_fragment, container, false);

        // The tutorial stays hidden until the first load decides whether the list is empty.
        rootView.findViewById(R.id.my_places_tutorial).setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_places_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(1, getContext())));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Called after rootView is inflated, because updateTutorial looks up its TextView there.
        updateTutorial();

        // Every type below replaces this 0 with a drawable for the tutorial logo.
        int iconId = 0;
        switch (type) {
            case Wish: iconId = R.drawable.restaurant_save_menu_wish; break;
            case Visited: iconId = R.drawable.restaurant_save_menu_visited; break;
            case Favorites: iconId = R.drawable.like_vector_border; break;
        }

        ImageView logoView = rootView.findViewById(R.id.my_places_tutorial_logo);
        logoView.setImageDrawable(ContextCompat.getDrawable(getContext(), iconId));

        rootView.findViewById(R.id.my_places_explore_button).setOnClickListener(v -> onExploreClicked(v));

        return rootView;
    }

    // Builds "verb _ button" with the "_" replaced by a tinted icon
    private SpannableString buildTutorialText(String verb, String button, int iconId, int iconSize) {

        // With verb "Tap" and button "Save" the text is "Tap _ Save". The span then covers index 4
        // to 5, which is exactly the "_".
        SpannableString str = new SpannableString(verb + " _ " + button);
        // mutate gives this drawable its own state, so the tint below does not recolour other uses
        // of the same resource.
        Drawable icon = ContextCompat.getDrawable(getContext(), iconId).mutate();
        // A square icon as tall as one text line.
        icon.setBounds(0, 0, iconSize, iconSize);

        int iconColor = getResources().getColor(R.color.alamesa_disabled);
        // SRC_IN keeps the icon's shape and paints it in the disabled colour.
        icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        ImageSpan span = new ImageSpan(icon);
        str.setSpan(span, verb.length() + 1, verb.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return str;
    }

    private void updateTutorial() {

        TextView tutorialView = rootView.findViewById(R.id.my_places_tutorial_text);
        // The line height becomes the icon size, so the inline icon matches the text.
        int iconSize = tutorialView.getLineHeight();
        SpannableString text = null;

        switch (type) {
            case Wish:
                if (wishTutorialText == null) {
                    // The list-specific word is inserted into the shared format string before the
                    // icon sentence is built.
                    String verb = String.format(getString(R.string.my_places_tutorial_a), getString(R.string.my_places_tutorial_tovisit));
                    wishTutorialText = buildTutorialText(verb, getString(R.string.my_places_tutorial_b), R.drawable.drawer_icon_myplaces, iconSize);
                }
                text = wishTutorialText;
                break;
            case Visited:
                if (visitedTutorialText == null) {
                    String verb = String.format(getString(R.string.my_places_tutorial_a), getString(R.string.my_places_tutorial_visited));
                    visitedTutorialText = buildTutorialText(verb, getString(R.string.my_places_tutorial_b), R.drawable.drawer_icon_myplaces, iconSize);
                }
                text = visitedTutorialText;
                break;
            case Favorites:
                if (favoritesTutorialText == null) {
                    String verb = String.format(getString(R.string.my_places_tutorial_a), getString(R.string.my_places_tutorial_fav));
                    favoritesTutorialText = buildTutorialText(verb, getString(R.string.my_places_tutorial_b), R.drawable.drawer_icon_myplaces, iconSize);
                }
                text = favoritesTutorialText;
                break;
        }

        tutorialView.setText(text);
    }

    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cached texts hold the old language, so all three are dropped and the current one is
            // rebuilt at once.
            wishTutorialText = favoritesTutorialText = visitedTutorialText = null;
            updateTutorial();
        }
    };

    private void onExploreClicked(View v) {

        // The explore button just navigates back from this screen.
        getActivity().onBackPressed();
    }

    public void removePlace(int placeId, int position) {

        // Removes the id from the stored list, then tells loader 0 its content changed so the list
        // reloads without the place.
        repository.removeInt(listTitle, placeId);
        getLoaderManager().getLoader(0).onContentChanged();
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loader 0 is created here on the first resume and reloaded on later ones, so edits made
        // on other screens show up on return.
        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(0);
        if (loader != null)
            loaderManager.getLoader(0).onContentChanged();
        else
            loaderManager.initLoader(0, null, this);
    }
}
