/*
 * Exercises the three home tabs end to end on the sample database: Discover, Places and Offers.
 * startHome builds the activity and idles the looper. list switches the pager to a tab and waits
 * until its RecyclerView has bound and laid out rows. Tests then find rows by their text, walk up
 * to the swipeable row where needed, and check the intents that taps start.
 */
package com.ixnovik.app.home;

import static com.ixnovik.app.ViewsTestSupport.drawFrames;
import static com.ixnovik.app.ViewsTestSupport.findText;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.swipeLeft;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.activities.OffersActivity;
import com.ixnovik.app.custom.TapSwipeLayout;
import com.ixnovik.app.database.LookupTables;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SampleDatabase;

/** Home's tabs as a user sees them on the sample database (state La Habana). */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

    private static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idles once so work posted during setup has run before any tab is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Switches without smooth scrolling, so the page is current at once. It then waits for at
     * least one adapter item and one laid-out child, since an empty list could otherwise pass.
     */
    private static RecyclerView list(HomeActivity home, int tab, int listId) {
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(tab, false);
        RecyclerView list = home.findViewById(listId);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * True only for a bitmap exactly 8 pixels wide. Any other drawable, including one of another
     * size, counts as not yet loaded.
     */
    private static boolean fromDatabase(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8;
    }

    @Test
    public void discoverShowsPromotedPlacesAndACampaignBannerThatShowsItsTip() {
        openSampleDatabase();
        HomeActivity home = startHome();
        RecyclerView grid = list(home, 0, R.id.discover_recycler);

        // La Habana's promoted place, the filler cell beside it, then the two campaigns
        assertEquals(4, grid.getAdapter().getItemCount());
        assertNotNull(findText(grid, "La Esquina Azul"));
        assertNull(findText(grid, "El Faro")); // promoted in Matanzas
        // Position one is the filler cell and uses the extra view type.
        assertEquals(R.integer.extra_type, grid.getAdapter().getItemViewType(1));
        assertEquals(View.GONE, home.findViewById(R.id.discover_loading).getVisibility());
        // The tip banner is found among the laid-out holders by its title. Its adapter position is
        // not assumed.
        DiscoverAdapter.CampaignViewHolder tip = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof DiscoverAdapter.CampaignViewHolder && "tip".equals(((DiscoverAdapter.CampaignViewHolder) holder).title))
                tip = (DiscoverAdapter.CampaignViewHolder) holder;
        }
        assertNotNull(tip);
        assertEquals(R.integer.campaign_type, grid.getAdapter().getItemViewType(tip.getAdapterPosition()));
        // the place's picture and the banner come from the database (8-pixel images), not the placeholder
        ImageView place = ((DiscoverAdapter.DiscoverViewHolder) grid.findViewHolderForAdapterPosition(0)).imageView;
        ImageView banner = tip.imageView;
        waitFor(() -> fromDatabase(place) && fromDatabase(banner));

        // Tapping the banner opens the in-app popup whose text is the campaign's subtitle.
        tip.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tip.subtitle, ((TextView) home.findViewById(R.id.alamesa_popup_text)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.alamesa_popup_layout).getVisibility());
    }

    @Test
    public void placesListFollowsTheFilterDrawerAndASwipeOpensTheCall() {
        openSampleDatabase();
        HomeActivity home = startHome();
        RecyclerView places = list(home, 1, R.id.places_listView);
        // Two places are counted, because CERRADO is out of service and FARO is in another state.
        assertEquals(2, places.getAdapter().getItemCount()); // La Habana's places in service

        // the swiped row uncovers its call button, which dials the place
        View row = findText(places, "La Esquina Azul");
        while (!(row instanceof TapSwipeLayout)) row = (View) row.getParent();
        View call = row.findViewById(R.id.places_call_button);
        swipeLeft(row);
        // The swipe slides the row's second child left by the call button's width, within half a
        // pixel, which uncovers the button.
        assertEquals(-call.getWidth(), ((ViewGroup) row).getChildAt(1).getTranslationX(), 0.5f);
        call.performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The pattern lets the leading digits and spaces of the number vary while its tail is
        // fixed. The data string is passed as the failure message.
        assertTrue(dial.getData().toString(), dial.getData().toString().matches("tel:[ 7]*8301234"));

        // filter drawer: the cuisine page, Italian
        home.toolbar.filterButton.performClick();
        // Frames are drawn so the drawer's open animation completes before isDrawerOpen is
        // checked.
        drawFrames(home);
        assertTrue(home.drawer.drawerLayout.isDrawerOpen(Gravity.END));
        ((ViewPager) home.findViewById(R.id.filters_view_pager)).setCurrentItem(1, false);
        // The cuisine page must be current and idled before its fragment's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        ListView cuisines = home.drawer.filterPagerAdapter.getItem(1).getView().findViewById(R.id.filter_category_listview);
        // The Italian row is found by matching its label from LookupTables, because list order is
        // not fixed. The click passes the cuisine id as the item id.
        int italian = -1;
        for (int i = 0; i < cuisines.getAdapter().getCount(); i++)
            if (LookupTables.cuisines.get(SampleDatabase.ITALIAN).equals(cuisines.getAdapter().getItem(i))) italian = i;
        cuisines.performItemClick(cuisines.getChildAt(italian), italian, SampleDatabase.ITALIAN);

        // The places list updates on its own once the filter changes.
        waitFor(() -> places.getAdapter().getItemCount() == 1);
        waitFor(() -> findText(places, "Trattoria Roma") != null);
        assertNull(findText(places, "La Esquina Azul"));
        // the cuisine tab shows its dot, and the clean button shows
        TabLayout tabs = home.findViewById(R.id.filters_tab_layout);
        assertEquals(View.VISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.filter_tab_icon_circle).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.filters_clean_everything).getVisibility());

        // "All" on that page selects every cuisine: both places again, still filtered
        home.drawer.filterPagerAdapter.getItem(1).getView().findViewById(R.id.filter_category_all).performClick();
        // Choosing all cuisines brings both places back, yet the filter still counts as set, so
        // the clean button stays visible.
        waitFor(() -> places.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.filters_clean_everything).getVisibility());

        // clean everything drops the filters
        home.findViewById(R.id.filters_clean_everything).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After cleaning, the button turns INVISIBLE rather than GONE, and the cuisine tab's dot
        // is GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.filters_clean_everything).getVisibility());
        assertEquals(View.GONE, tabs.getTabAt(1).getCustomView().findViewById(R.id.filter_tab_icon_circle).getVisibility());
    }

    @Test
    public void offersShowTheirPriceWithTheRightCents() {
        // 2.35 as a float is 234.99998 hundredths
        openSampleDatabase(db -> db.execSQL("UPDATE offers SET price = ? WHERE id = ?", new Object[]{2.35, 1}));
        // The stored price is a double 2.35. Truncating its float hundredths would show ".34", so
        // the expected ".35" means the cents are rounded.
        HomeActivity home = startHome();
        RecyclerView offers = list(home, 2, R.id.offers_listView);

        assertEquals(1, offers.getAdapter().getItemCount());
        assertNotNull(findText(offers, "LA ESQUINA AZUL"));
        // The whole part and the cents are separate text views, so each is found on its own.
        assertNotNull(findText(offers, "2"));
        assertNotNull(findText(offers, ".35"));

        // a tap previews the place's offers
        offers.getChildAt(0).performClick();
        // The preview is started with the restaurant id and the type "Preview" as extras.
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(SampleDatabase.ESQUINA, preview.getIntExtra("restaurantId", -1));
        assertEquals("Preview", preview.getStringExtra("type"));
    }
}
