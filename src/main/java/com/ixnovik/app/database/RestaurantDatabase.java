/*
 * Opens, checks and swaps the app's SQLCipher restaurant database, and runs its restaurant, offer,
 * campaign, menu and comment queries, returning cursors, model objects or plain values. An open
 * goes through openDatabase, which stores the helper. The first getDatabase(false) then caches a
 * readable handle and runs onDatabaseOpened, which loads LookupTables, creates a fresh
 * FilterState, registers the language receiver and sets versionDate. Queries rely on that shared
 * state: filters feeds the search and map queries, LookupTables turns ids into names, and a
 * negative versionDate switches off the comment and rating methods. initDatabase or openAndVerify
 * must succeed before any query, because getDatabase uses the stored helper directly.
 */
package com.ixnovik.app.database;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.comments.Comment;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.CrashReporter;
import com.ixnovik.app.util.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.MatrixCursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class RestaurantDatabase {

    /**
     * Outcome of one open attempt, filled in by openDatabase and passed to CrashReporter by
     * openAndVerify. It starts as not ok with version 0. ok turns true only after the file opened,
     * passed any requested integrity check and held an extras table.
     */
    public static class OpenResult {
        public boolean ok;
        public String path;
        public int version;
        /**
         * Set only when an integrity check was requested and returned "ok". Without a requested
         * check it stays false, even for a sound file.
         */
        public boolean checked;

        public OpenResult(boolean ok, String path, int version) {
            this.ok = ok;
            this.path = path;
            this.version = version;
            this.checked = false;
        }
    }

    /**
     * Helper of the active database, stored only by openDatabase when setActive is true. getHelper
     * returns it as it is, so any query made before the first successful active open hits a null
     * helper.
     */
    private static SQLiteOpenHelper dbHelper;
    /**
     * Set when getDatabase caches a readable handle and cleared by closeDatabase. isReady requires
     * it.
     */
    private static boolean opened;
    /**
     * Application context, saved on every openDatabase call, inspections included.
     * getRestaurantDetails, importFromFile, the corruption handler and every broadcast rely on it
     * being set.
     */
    private static Context appContext;
    /**
     * SQLCipher's native libraries need loading only once per process, so this flag skips later
     * loads.
     */
    private static boolean libsLoaded;
    /**
     * Cached readable handle returned by getDatabase(false). Writable requests neither read nor
     * replace it.
     */
    private static SQLiteDatabase readDb;

    /**
     * On "lang_changed" it reloads the lookup tables from the readable handle, so names picked by
     * language follow the new language. onDatabaseOpened registers it and closeDatabase
     * unregisters it.
     */
    private static BroadcastReceiver langReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LookupTables.loadAll(getDatabase(false));
        }
    };

    /**
     * Holds the selected county, cuisine and price ids plus the free-text search terms that
     * searchRestaurants and getFilteredRestaurantLocations turn into SQL. Most mutators send a
     * local broadcast with the given action name so listeners can rerun their queries. setList is
     * the only mutator that sends nothing.
     */
    public static class FilterState {

        LocalBroadcastManager broadcaster;

        public enum FilterType {
            County, Cuisine, Price
        }

        /**
         * Each list holds ids that are keys of the matching LookupTables map. A new FilterType
         * needs a case in listFor, lookupFor and setList, because all three switch on the type.
         */
        ArrayList<Integer> countyIds = new ArrayList<>();
        ArrayList<Integer> cuisineIds = new ArrayList<>();
        ArrayList<Integer> priceIds = new ArrayList<>();
        /**
         * Null until setSearchTerms is called. searchRestaurants treats null as no text search.
         */
        String[] searchTerms;

        /**
         * Returns the live list, not a copy, so a caller that changes it directly sends no
         * broadcast.
         */
        public ArrayList<Integer> listFor(FilterType type) {
            switch (type) {
                case County:
                    return countyIds;
                case Cuisine:
                    return cuisineIds;
                case Price:
                    return priceIds;
                default:
                    return null;
            }
        }

        /**
         * Maps a filter type to the LookupTables map that holds every id of that kind. refill and
         * isComplete read it, so they see the tables as last loaded by onDatabaseOpened or the
         * language receiver.
         */
        private HashMap<Integer, String> lookupFor(FilterType type) {
            switch (type) {
                case County:
                    return LookupTables.counties;
                case Cuisine:
                    return LookupTables.cuisines;
                case Price:
                    return LookupTables.priceRanks;
                default:
                    return null;
            }
        }

        private int lookupSize(FilterType type) {
            return lookupFor(type).size();
        }


        /**
         * Checks if there is any kind of filter applied.
         */
        public Boolean hasAnyFilter() {
            // Only the three id lists count here; search terms set through setSearchTerms never
            // make this true.
            if (priceIds.size() > 0 || cuisineIds.size() > 0 || countyIds.size() > 0) {
                return true;
            } else if (priceIds != null && !priceIds.isEmpty()) {
                return true;
            }
            return false;
        }

        /**
         * Adds all ids of the given type to the list, and broadcasts actionName.
         *
         * @param type       The filter type.
         * @param actionName Action to be broadcasted.
         */
        public void refill(FilterType type, String actionName) {
            // Clearing before adding keeps the list equal to the lookup key set. For example, with
            // three entries in LookupTables.counties the county list becomes those three ids,
            // countOf gives 3 and isComplete is true until the table changes.
            HashMap<Integer, String> lookup = lookupFor(type);
            ArrayList<Integer> lst = listFor(type);
            lst.clear();
            for (Integer key : lookup.keySet()) {
                lst.add(key);
            }
            broadcaster.sendBroadcast(new Intent(actionName));
        }

        /**
         * Adds the given id to the list, and broadcasts actionName.
         *
         * @param type       The filter type.
         * @param id         Id to be added.
         * @param actionName Action to be broadcasted.
         */
        public void addId(FilterType type, int id, String actionName) {
            // The id is appended without a duplicate check. Adding 7 twice stores it twice, so
            // countOf then counts 2 and formatFor writes "( 7, 7 )".
            listFor(type).add(id);
            broadcaster.sendBroadcast(new Intent(actionName));
        }

        /**
         * Checks if all ids for the given filter type have been added.
         *
         * @param type The filter type.
         */
        public Boolean isComplete(FilterType type) {
            // Compares counts only, so it relies on the list holding distinct ids from the lookup
            // table. With 5 cuisines in the table and 5 selected ids it returns true.
            return countOf(type) == lookupSize(type);
        }

        /**
         * Removes the given id from the list, and broadcasts actionName.
         *
         * @param type       Filter type.
         * @param id         Id to be removed.
         * @param actionName Action to be broadcasted.
         */
        public void removeId(FilterType type, int id, String actionName) {
            // Boxing the id makes ArrayList.remove match by value instead of treating it as an
            // index. So removeId(type, 3, ...) drops the first entry equal to 3, not the fourth
            // element. An absent id leaves the list unchanged, but the broadcast is still sent.
            listFor(type).remove(Integer.valueOf(id));
            broadcaster.sendBroadcast(new Intent(actionName));
        }

        /**
         * Removes all filters and broadcasts "filter_changed".
         */
        public void clearAll() {
            clearAll("filter_changed");
        }

        /**
         * Removes all filters, broadcasts "filters_cleared" and then actionName.
         *
         * @param actionName Action to be broadcasted.
         */
        public void clearAll(String actionName) {
            // All three lists are emptied before either broadcast, so receivers of
            // "filters_cleared" already see empty lists. Search terms are left as they are.
            listFor(FilterType.County).clear();
            listFor(FilterType.Cuisine).clear();
            listFor(FilterType.Price).clear();
            broadcaster.sendBroadcast(new Intent("filters_cleared"));
            broadcaster.sendBroadcast(new Intent(actionName));
        }

        /**
         * Removes all filters for a given type, and broadcasts actionName.
         *
         * @param type       The filter type.
         * @param actionName Action to be broadcasted.
         */
        public void clearType(FilterType type, String actionName) {
            // Only the given type is emptied. The other lists and the search terms keep their
            // values.
            listFor(type).clear();
            broadcaster.sendBroadcast(new Intent(actionName));
        }

        /**
         * Calculates if the given item has been added to the specified filter.
         *
         * @param type The filter type to consult.
         * @param id   int value to check.
         * @return True if filter has the specified item. False otherwise.
         */
        public Boolean containsId(FilterType type, int id) {
            // The int is boxed, so contains compares it with Integer.equals against the stored
            // ids.
            return listFor(type).contains(id);
        }

        /**
         * Calculates the number of ids are registered in the specified filter.
         *
         * @param type The filter type to consult.
         * @return Number of items registered for the specified filter.
         */
        public int countOf(FilterType type) {
            return listFor(type).size();
        }

        /**
         * True when at least one id of the given type is selected.
         */
        public boolean hasFilter(FilterType type) {
            return countOf(type) > 0;
        }

        /**
         * Builds a parenthesised, comma-separated list ready for an SQL IN clause. For [3, 8, 12]
         * it returns "( 3, 8, 12 )", and an empty list gives "(  )". The query builders call
         * formatFor only after checking that countOf(type) is above 0.
         */
        private String formatIdList(ArrayList<Integer> list) {
            int len = list.size();
            StringBuilder sb = new StringBuilder();
            sb.append("( ");
            for (int i = 0; i < len; i++) {
                sb.append(list.get(i));
                if (i < len - 1) sb.append(", ");
            }
            sb.append(" )");
            return sb.toString();
        }

        /**
         * Generates a string format for injecting this filter's list to SQL as a parameter.
         */
        public String formatFor(FilterType type) {
            return formatIdList(listFor(type));
        }

        /**
         * Only the broadcaster is set here; the id lists start empty and the search terms start
         * null. onDatabaseOpened builds a fresh instance whenever the readable handle is not yet
         * open.
         */
        public FilterState(Context context) {
            broadcaster = LocalBroadcastManager.getInstance(context);
        }

        /**
         * Stores the caller's list reference itself, so later changes to either side show in both.
         * No broadcast is sent, so listeners learn of the change only through a later mutator.
         */
        public void setList(FilterType type, ArrayList<Integer> items) {
            switch (type) {
                case County:
                    this.countyIds = items;
                    break;
                case Cuisine:
                    this.cuisineIds = items;
                    break;
                case Price:
                    this.priceIds = items;
                    break;
                default:
                    break;
            }
        }

        /**
         * Always broadcasts "filter_changed", whatever the tokens. Passing null turns the text
         * search off.
         */
        public void setSearchTerms(String[] tokens) {
            searchTerms = tokens;
            broadcaster.sendBroadcast(new Intent("filter_changed"));
        }

        /**
         * Returns the same array given to setSearchTerms, not a copy.
         */
        public String[] getSearchTerms() {
            return searchTerms;
        }

    }

    /**
     * Shared filter state read by searchRestaurants and getFilteredRestaurantLocations. It is null
     * until the first readable open. onDatabaseOpened replaces it with an empty instance whenever
     * it runs without an open readable handle, which drops earlier selections.
     */
    public static FilterState filters;

    /**
     * Lists promoted restaurants in the state chosen in AppPreferences whose promotion is valid
     * today or later. When the promoted table is missing it returns an empty MatrixCursor with the
     * same column names, so adapters that read those columns work either way.
     */
    public static Cursor getPromotedRestaurants() {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("restaurants_promoted", db)) {
            String[] cols = new String[]{"_id", "name", "cuisine_id", "address", "expiration"};
            return new MatrixCursor(cols);
        }

        // Dates are compared as strings. The zero-padded year, month, day layout from formatToday
        // makes string order match calendar order, so month 3 becomes "03" and sorts before "11".
        String todayString = formatToday("-");

        // The restaurants_cuisines join gives one row per cuisine. GROUP BY search_name folds them
        // back into one row per restaurant name, with cuisine_id taken from one of its rows.
        String sql = "SELECT restaurants.id as _id, restaurants.name, "
                + "restaurants_cuisines.cuisine_id, restaurants.address, restaurants_promoted.valid_to as expiration "
                + "FROM restaurants_promoted "
                + "JOIN restaurants ON restaurants_promoted.restaurant_id = restaurants.id "
                + "JOIN counties ON counties.id = restaurants.county_id "
                + "JOIN restaurants_cuisines ON restaurants_cuisines.restaurant_id = restaurants.id "
                + "WHERE counties.state_id = " + Integer.toString(AppPreferences.getState()) + " "
                + "AND restaurants_promoted.valid_to >= '" + todayString + "' "
                + "GROUP BY restaurants.search_name";
        return db.rawQuery(sql, null);
    }

    /**
     * Gives one row per offer valid today for restaurants in the selected state, with the
     * restaurant's address and county. Title and body come from the offers columns whose names end
     * in the language suffix from AppUtils.
     */
    public static Cursor getOffersWithAddress() {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("offers", db)) {
            String[] cols = new String[]{"_id", "address", "county", "offer_id", "name", "title", "body", "price",
                    "valid_from", "valid_to"};
            return new MatrixCursor(cols);
        }
        String lang = AppUtils.languageSuffix();
        String today = formatToday("-");
        // An offer qualifies when valid_from <= today <= valid_to, so both ends are inclusive. It
        // uses the same string comparison as the promoted query.
        String sql = "SELECT restaurants.id as _id, restaurants.address, restaurants.county_id as county, "
                + "offers.id as offer_id, restaurants.name, offers.name" + lang + " as title, offers.description"
                + lang + " as body, offers.price, offers.valid_from, offers.valid_to "
                + "FROM offers JOIN restaurants ON offers.restaurant_id = restaurants.id "
                + "JOIN counties ON counties.id = restaurants.county_id "
                + "WHERE counties.state_id= " + AppPreferences.getState() + " "
                + "AND offers.valid_from <= '" + today + "' "
                + "AND offers.valid_to >= '" + today + "'";
        return db.rawQuery(sql, null);
    }

    /**
     * Works like getOffersWithAddress but for one restaurant. The fallback cursor has the same
     * eight columns as the real query.
     */
    public static Cursor getRestaurantOffers(int restaurantId) {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("offers", db)) {
            String[] cols = new String[]{"_id", "offer_id", "name", "title", "body", "price", "valid_from", "valid_to"};
            return new MatrixCursor(cols);
        }
        String lang = AppUtils.languageSuffix();
        String today = formatToday("-");
        String sql = "SELECT restaurants.id as _id, offers.id as offer_id, "
                + "restaurants.name, offers.name" + lang + " as title, offers.description" + lang + " as body, "
                + "offers.price, offers.valid_from, offers.valid_to "
                + "FROM offers JOIN restaurants ON offers.restaurant_id = restaurants.id "
                + "JOIN counties ON counties.id = restaurants.county_id "
                + "WHERE counties.state_id = " + AppPreferences.getState() + " "
                + "AND restaurants.id = " + restaurantId + " "
                + "AND offers.valid_from <= '" + today + "' "
                + "AND offers.valid_to >= '" + today + "'";
        return db.rawQuery(sql, null);
    }

    public static Cursor getRestaurantsByIds(String clause) {
        // clause is placed as-is between the IN parentheses, so the caller passes a
        // comma-separated id list such as "4, 9, 15". Grouping by search name and county folds the
        // per-cuisine rows, and merges two restaurants that share both.
        String sql = String.format(
                Locale.US,
                "SELECT restaurants.id as _id, restaurants.name, cuisines.id as cuisine,"
                        + " restaurants.address, restaurants.phone as phones, restaurants.oof, "
                        + "restaurants.county_id as county, counties.state_id "
                        + "FROM restaurants JOIN restaurants_cuisines "
                        + "ON restaurants_cuisines.restaurant_id = restaurants.id "
                        + "JOIN cuisines ON restaurants_cuisines.cuisine_id = cuisines.id "
                        + "JOIN counties ON restaurants.county_id = counties.id "
                        + "WHERE restaurants.id in ( %s )"
                        + " GROUP BY restaurants.search_name, restaurants.county_id;",
                clause);
        SQLiteDatabase db = getDatabase(false);
        return db.rawQuery(sql, null);
    }

    /**
     * Gives the id and coordinates used for map markers, for restaurants with oof = 0 that match
     * the price and cuisine filters. County filters and search terms are not applied here. filters
     * must already exist, which means a readable open has happened earlier.
     */
    public static Cursor getFilteredRestaurantLocations() {
        String priceClause = "";
        String cuisineClause = "";
        if (filters.countOf(FilterState.FilterType.Price) > 0) {
            priceClause = "AND restaurants.price_rank_id IN " + filters.formatFor(FilterState.FilterType.Price);
        }

        if (filters.countOf(FilterState.FilterType.Cuisine) > 0) {
            // The cuisine filter uses a subquery, not a join, so a restaurant with several
            // matching cuisines still yields one row.
            cuisineClause = "AND restaurants.id IN "
                    + "(SELECT DISTINCT restaurant_id "
                    + "FROM restaurants_cuisines "
                    + "WHERE cuisine_id IN " + filters.formatFor(FilterState.FilterType.Cuisine)
                    + ")";
        }

        String sql = String.format(
                Locale.US,
                "SELECT restaurants.id, "
                        + "restaurants.latitud as lat, "
                        + "restaurants.longitud as long "
                        + "FROM restaurants "
                        + "WHERE restaurants.oof = 0  %s %s;",
                priceClause, cuisineClause);
        return getDatabase(false).rawQuery(sql, null);
    }

    /**
     * Builds the main search from filters and the selected state. Each row gets a textsearch rank
     * showing where all free-text terms matched: 1 for name, 2 for cuisine name, 3 for address and
     * 4 for county name. Rows where no field holds every term get 0 and are dropped; the rest come
     * back ordered by rank.
     */
    public static Cursor searchRestaurants() {
        String lang = AppUtils.languageSuffix();
        StringBuilder nameWhen = new StringBuilder();
        StringBuilder addressWhen = new StringBuilder();
        StringBuilder cuisineWhen = new StringBuilder();
        StringBuilder cityWhen = new StringBuilder();
        // Each WHEN condition starts with the constant "1 " so each term can be appended as "AND
        // (...)". With no text terms every condition is just 1, so every row ranks 1 and
        // textsearch drops nothing.
        nameWhen.append("1 ");
        addressWhen.append("1 ");
        cuisineWhen.append("1 ");
        cityWhen.append("1 ");

        String hasMenuClause = "";
        String hasGalleryClause = "";
        String priceClause = "";
        String cityClause = "";
        String cuisineClause = "";
        String oofClause = "";

        if (filters.getSearchTerms() != null) {
            for (String term : filters.getSearchTerms()) {
                // Terms starting with these words become has_menu or has_gallery conditions
                // instead of text conditions, and are matched against no field.
                if (term.startsWith("menú") || term.startsWith("menu"))
                    hasMenuClause = "AND restaurants.has_menu = 1 ";
                else if (term.startsWith("foto") || term.startsWith("galería") || term.startsWith("galeria")
                        || term.startsWith("gallery") || term.startsWith("picture") || term.startsWith("photo"))
                    hasGalleryClause = "AND restaurants.has_gallery = 1 ";
                else {
                    String searchField = "search_name";
                    // A term for which AppUtils.containsAccent returns true is matched against
                    // name instead of search_name.
                    if (AppUtils.containsAccent(term)) {
                        searchField = "name";
                    }

                    // Every term is added to all four conditions, so a field matches only if it
                    // contains all terms. With the terms "pizza" and "sol", a name holding both
                    // ranks 1. A name holding only "pizza" while the address holds both ranks 3.
                    // sqlEscapeString quotes each pattern, so a quote inside a term stays part of
                    // the text.
                    nameWhen.append(String.format(Locale.US, "AND ( restaurants.%s LIKE %s ) ", searchField,
                            DatabaseUtils.sqlEscapeString("%" + term + "%")));

                    cuisineWhen.append(String.format(Locale.US, "AND ( cuisines.name%s LIKE %s ) ", lang,
                            DatabaseUtils.sqlEscapeString("%" + term + "%")));

                    cityWhen.append(String.format(Locale.US, "AND ( counties.name LIKE %s ) ",
                            DatabaseUtils.sqlEscapeString("%" + term + "%")));

                    addressWhen.append(String.format(Locale.US, "AND ( restaurants.address LIKE %s ) ",
                            DatabaseUtils.sqlEscapeString("%" + term + "%")));
                }
            }
        }

        // Restaurants flagged oof are left out unless the out-of-service preference is on.
        if (!AppPreferences.isOutOfService()) {
            oofClause = "AND restaurants.oof = 0 ";
        }

        if (filters.countOf(FilterState.FilterType.Price) > 0) {
            priceClause = "AND restaurants.price_rank_id IN " + filters.formatFor(FilterState.FilterType.Price);
        }

        if (filters.countOf(FilterState.FilterType.County) > 0) {
            cityClause = "AND restaurants.county_id IN " + filters.formatFor(FilterState.FilterType.County);
        }

        if (filters.countOf(FilterState.FilterType.Cuisine) > 0) {
            // Here the cuisine filter tests the joined cuisines row, and GROUP BY merges the
            // per-cuisine rows back into one per restaurant name and county.
            cuisineClause = "AND cuisines.id IN " + filters.formatFor(FilterState.FilterType.Cuisine);
        }

        // The slots are filled in this order: the CASE expression, the state id, then six optional
        // clauses, each either empty or starting with AND. ORDER BY textsearch ASC lists name
        // matches first.
        String sql = String.format(
                Locale.US,
                "SELECT restaurants.id as _id, restaurants.name, restaurants.address, restaurants_cuisines.cuisine_id as cuisine,"
                        + " restaurants.phone as phones, restaurants.oof, counties.state_id, restaurants.county_id as county,"
                        + " (%s) as textsearch "
                        + "FROM restaurants JOIN restaurants_cuisines "
                        + "ON restaurants_cuisines.restaurant_id = restaurants.id "
                        + "JOIN cuisines "
                        + "ON restaurants_cuisines.cuisine_id = cuisines.id "
                        + "JOIN counties "
                        + "ON restaurants.county_id = counties.id "
                        + "WHERE counties.state_id = %d "
                        + "AND textsearch != 0 "
                        + "%s %s %s %s %s %s "
                        + "GROUP BY restaurants.search_name, restaurants.county_id "
                        + "ORDER BY textsearch ASC;",
                String.format(Locale.US, "CASE WHEN %s THEN 1 "
                        + "WHEN %s THEN 2 "
                                + "WHEN %s THEN 3 "
                                + "WHEN %s THEN 4 "
                                + "ELSE 0 END",
                        nameWhen, cuisineWhen, addressWhen, cityWhen),
                AppPreferences.getState(), hasMenuClause,
                hasGalleryClause, oofClause, priceClause, cityClause, cuisineClause);
        return getDatabase(false).rawQuery(sql, null);
    }


    /**
     * Builds fixed demo comment rows in memory, without reading the database. Dates step back
     * cumulatively: rows 0 and 1 are now, 2 and 3 one day ago, 4 to 6 five days ago, 7 and 8
     * twenty days ago, and 9 and 10 sixty days ago, all in epoch milliseconds. Rows 2 and 7 carry
     * restaurant id -1 and an empty name.
     */
    public static Cursor getSampleComments() {
        String[] columnNames = new String[]{"_id", "restaurant_id", "name", "date", "text"};
        Calendar calendar = Calendar.getInstance();
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        matrixCursor.addRow(new Object[]{0, 100, "SAMPLE BISTRO", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{1, 100, "DEMO GRILL", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        matrixCursor.addRow(new Object[]{2, -1, "", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{3, 100, "DEMO GRILL", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        calendar.add(Calendar.DAY_OF_MONTH, -4);
        matrixCursor.addRow(new Object[]{4, 100, "TEST DINER", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{5, 100, "EXAMPLE HOUSE", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{6, 100, "PLACEHOLDER KITCHEN", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        matrixCursor.addRow(new Object[]{7, -1, "", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{8, 100, "MOCK TAVERN", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        calendar.add(Calendar.DAY_OF_MONTH, -40);
        matrixCursor.addRow(new Object[]{9, 100, "NOMBRE1", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        matrixCursor.addRow(new Object[]{10, 100, "NOMBRE2", calendar.getTime().getTime(),
                "Text of the printing and typesetting industry. Lorem Ipsum has "
                        + "been the industry's standard dummy text ever since the 1500s"});
        return matrixCursor;
    }

    /**
     * Returns the gallery rows of a restaurant with the description column for the current
     * language suffix, ordered by position when that column exists.
     */
    public static Cursor getGalleryItems(int restaurantId) {
        String descriptionLang = AppUtils.languageSuffix();
        String queryTemplate = "SELECT description%s, data FROM gallery WHERE restaurant_id = %s";
        String baseQuery = String.format(Locale.US, queryTemplate, descriptionLang, restaurantId);

        String sql = String.format(Locale.US, "%s ORDER BY position", baseQuery);
        SQLiteDatabase db = getDatabase(false);
        Cursor result;
        try {
            result = db.rawQuery(sql, null);
        } catch (Exception ex) {
            // Older databases have no position column.
            result = db.rawQuery(baseQuery, null);
        }
        return result;
    }

    /**
     * Decodes the first profile image blob into a Bitmap. It returns null when there is no profile
     * row or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getProfileBitmap(int restaurantId) {
        String sql = "SELECT restaurants_profiles.data FROM restaurants_profiles"
                + " JOIN restaurants ON  restaurants_profiles.restaurant_id = restaurants.id"
                + " WHERE restaurants.id = " + restaurantId;
        SQLiteDatabase db = getDatabase(false);
        Bitmap bitmap = null;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        cursor.close();
        return bitmap;
    }

    /**
     * Runs the same lookup as getProfileBitmap but returns the raw bytes, or null when no row
     * exists.
     */
    public static byte[] getProfileImage(int restaurantId) {
        String sql = "SELECT restaurants_profiles.data FROM restaurants_profiles"
                + " JOIN restaurants ON  restaurants_profiles.restaurant_id = restaurants.id"
                + " WHERE restaurants.id = " + restaurantId;
        Cursor cursor = getDatabase(false).rawQuery(sql, null);
        byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        return data;
    }

    /**
     * Groups the menu entries (price, name) of a restaurant by their custom category.
     */
    public static LinkedHashMap<String, List<String[]>> getMenuEntries(int restaurantId) {
        // Rows come back without ORDER BY, so the loop groups runs of consecutive rows that share
        // a category and merges each run into that category's map entry. A category seen again
        // later is appended to its existing list and keeps its first position, because re-putting
        // a key in a LinkedHashMap keeps insertion order. Categories A, A, B, A give A with three
        // entries and B with one, in that order. Each entry is {price, name}.
        String lang = AppUtils.languageSuffix();
        String sql = String.format(Locale.US,
                "SELECT price, menu_entries.name%s , menu_entries.custom_category%s FROM menu_entries JOIN menu"
                        + " WHERE menu.restaurant_id = %d AND menu_entries.menu_id = menu.id",
                lang, lang, restaurantId);
        Cursor cursor = getDatabase(false).rawQuery(sql, null);
        LinkedHashMap<String, List<String[]>> menu = new LinkedHashMap<>();
        if (cursor.moveToFirst()) {
            String category = cursor.getString(2);
            List<String[]> entries = new ArrayList<>();
            do {
                String rowCategory = cursor.getString(2);
                if (category.equals(rowCategory)) {
                    entries.add(new String[]{cursor.getString(0), cursor.getString(1)});
                } else {
                    // A change of category ends the run. The finished run is merged into the map,
                    // and a new list starts with the current row so that row is kept.
                    if (entries.size() > 0) {
                        List<String[]> existing = menu.get(category);
                        if (existing == null) {
                            existing = new ArrayList<>();
                        }
                        existing.addAll(entries);
                        menu.put(category, existing);
                        entries = new ArrayList<>();
                        entries.add(new String[]{cursor.getString(0), cursor.getString(1)});
                    }
                    category = rowCategory;
                }
            } while (cursor.moveToNext());
            // The last run has no later change of category to close it, so it is merged here after
            // the loop.
            if (entries.size() > 0) {
                List<String[]> existing = menu.get(category);
                if (existing == null) {
                    existing = new ArrayList<>();
                }
                existing.addAll(entries);
                menu.put(category, existing);
            }
        }
        cursor.close();
        return menu;
    }

    /**
     * Returns the menu description in the current language, or null when the restaurant has no
     * menu row. The id is joined in before formatting, so the only %s left is the language suffix.
     */
    public static String getMenuDescription(int restaurantId) {
        String template = "SELECT menu.description%s FROM menu WHERE menu.restaurant_id = " + restaurantId;
        String lang = AppUtils.languageSuffix();
        String sql = String.format(Locale.US, template, lang);
        Cursor cursor = getDatabase(false).rawQuery(sql, null);
        String description = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return description;
    }

    /**
     * Returns null when no restaurant has this id.
     */
    public static String getRestaurantName(long restaurantId) {
        String sql = String.format(Locale.US,
                "SELECT restaurants.name FROM restaurants WHERE restaurants.id = %d LIMIT 1", restaurantId);
        Cursor cursor = getDatabase(false).rawQuery(sql, null);
        if (cursor.moveToFirst() && cursor.getColumnCount() == 1) {
            String name = cursor.getString(0);
            cursor.close();
            return name;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns a restaurant's comments, newest first. A negative versionDate returns null instead
     * of a cursor, so callers must check for it. Threads are matched on a name column holding the
     * restaurant id, the same value insertComment writes. The left join keeps unrated comments,
     * with null food, service and environment.
     */
    public static Cursor getCommentsForRestaurant(int restaurantId) {
        if (AppPreferences.dbUpdateInfo.versionDate < 0) {
            return null;
        }

        String sql = String.format(Locale.US, "select comment.id as _id, owner, created, content, food, service, environment" +
                " from comment" +
                " left join rating on comment.rating_id = rating.id" +
                " join thread on comment.thread_id = thread.id " +
                " where thread.name = %d order by comment.created DESC", restaurantId);
        SQLiteDatabase db = getDatabase(false);
        return db.rawQuery(sql, null);
    }

    /**
     * Builds today's date from the default Calendar as year, month and day joined by the
     * separator, with month and day padded to two digits. Calendar.MONTH counts from zero, hence
     * the + 1: March is 2 and becomes "03".
     */
    private static String formatToday(String separator) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return String.format(Locale.US, "%d%s%02d%s%02d", year, separator, month, separator, day);
    }

    /**
     * Returns the promotion picture bytes, or null when the table is missing or no row matches.
     * With several promotion rows, only the first one returned is used.
     */
    public static byte[] getPromotedImage(int restaurantId) {
        SQLiteDatabase db = getDatabase(false);
        byte[] data = null;
        if (SchemaQueries.tableExists("restaurants_promoted", db)) {
            String sql = "SELECT restaurants_promoted.data as picture "
                    + "FROM restaurants_promoted "
                    + "WHERE restaurant_id=?";
            Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(restaurantId)});
            if (cursor.moveToNext()) {
                data = cursor.getBlob(cursor.getColumnIndex("picture"));
            }
            cursor.close();
        }
        return data;
    }

    /**
     * Returns a Restaurant with hasDetails false when no row matches. The format arguments must stay
     * in the same order as their slots: three language suffixes, rating fields, schedule sum, the
     * two joins, the id, then the GROUP BY tail.
     */
    public static Restaurant getRestaurantDetails(long restaurantId) {
        // The same suffix fills three slots: the schedule, description and oof_reason columns.
        String lang = AppUtils.languageSuffix();
        String ratingsJoin = "";
        String scheduleJoin;
        String sumClause = "";
        String ratingsFields = "";
        // The ratings columns and their join are added only when versionDate is not negative. The
        // code that reads them later uses the same condition, and the two checks must agree or
        // getColumnIndex finds no column.
        if (AppPreferences.dbUpdateInfo.versionDate >= 0) {
            ratingsFields = ", restaurants_ratings.ratings_count as ratings_count, " +
                    "restaurants_ratings.ratings_comment_count as ratings_comment_count, " +
                    "restaurants_ratings.ratings_food as ratings_food, " +
                    "restaurants_ratings.ratings_service as ratings_service, " +
                    "restaurants_ratings.ratings_atmosphere as ratings_atmosphere";
            ratingsJoin = "LEFT JOIN restaurants_ratings on restaurants.id = restaurants_ratings.id";
        }
        String endFormat;
        // With schedule data, today's weekday column of horarios is summed over the restaurant's
        // schedule rows as "open", and a sum above 0 later sets openNow. DAY_OF_WEEK runs from
        // SUNDAY to SATURDAY, so every value has a case.
        if (AppPreferences.hasSchedule()) {
            String dayOfWeekColumn = ", sum(horarios.";
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    dayOfWeekColumn = ", sum(horarios." + "sunday";
                    break;
                case Calendar.MONDAY:
                    dayOfWeekColumn = ", sum(horarios." + "monday";
                    break;
                case Calendar.TUESDAY:
                    dayOfWeekColumn = ", sum(horarios." + "tuesday";
                    break;
                case Calendar.WEDNESDAY:
                    dayOfWeekColumn = ", sum(horarios." + "wednesday";
                    break;
                case Calendar.THURSDAY:
                    dayOfWeekColumn = ", sum(horarios." + "thursday";
                    break;
                case Calendar.FRIDAY:
                    dayOfWeekColumn = ", sum(horarios." + "friday";
                    break;
                case Calendar.SATURDAY:
                    dayOfWeekColumn = ", sum(horarios." + "saturday";
                    break;
                default:
                    break;
            }
            sumClause = dayOfWeekColumn + ") as open ";
            scheduleJoin = "LEFT JOIN horarios ON horarios.restaurant_id = restaurants.id";
            // Adds an extra GROUP BY term. Without schedule data the query ends in ";" instead.
            endFormat = ", horarios.restaurant_id";
        } else {
            endFormat = ";";
            scheduleJoin = "";
        }

        String sql = String.format(
                Locale.US,
                "SELECT restaurants.id as _id, "
                        + "restaurants.name, "
                        + "restaurants.address, "
                        + "restaurants.phone as phones, "
                        + "restaurants.price_rank_id as price_rank, "
                        + "cuisines.id as cuisine, "
                        + "restaurants.horario%s as schedule, "
                        + "restaurants.description%s as description, "
                        + "restaurants.has_gallery, "
                        + "restaurants.latitud as lat, "
                        + "restaurants.longitud as long,"
                        + " restaurants.oof_reason%s as oof_reason,"
                        + " restaurants.has_menu,"
                        + " restaurants.county_id as county,"
                        + " restaurants.oof %s %s "
                        + "FROM restaurants "
                        + "JOIN restaurants_cuisines "
                        + "ON restaurants_cuisines.restaurant_id = restaurants.id "
                        + "JOIN cuisines "
                        + "ON restaurants_cuisines.cuisine_id = cuisines.id  "
                        + "%s %s "
                        + "WHERE restaurants.id = %d GROUP BY restaurants.search_name %s",
                lang, lang, lang, ratingsFields, sumClause, ratingsJoin, scheduleJoin, restaurantId, endFormat);

        Cursor restaurantCursor = getDatabase(false).rawQuery(sql, null);
        boolean hasRow = restaurantCursor.moveToFirst();
        Restaurant r = new Restaurant();
        if (!hasRow) {
            restaurantCursor.close();
            return r;
        }
        r.id = restaurantCursor.getInt(restaurantCursor.getColumnIndex("_id"));
        r.name = restaurantCursor.getString(restaurantCursor.getColumnIndex("name"));
        // A trailing dot is removed and the county name from LookupTables.counties is appended. An
        // address ending in "4." with a county named X becomes "...4, X".
        String address = restaurantCursor.getString(restaurantCursor.getColumnIndex("address")).trim();
        if (address.endsWith("."))
            address = address.substring(0, address.length() - 1);
        String city = LookupTables.counties.get(restaurantCursor.getInt(restaurantCursor.getColumnIndex("county")));
        r.address = address + ", " + city;
        r.hasGallery = restaurantCursor.getInt(restaurantCursor.getColumnIndex("has_gallery")) > 0;
        r.hasMenu = restaurantCursor.getInt(restaurantCursor.getColumnIndex("has_menu")) > 0;
        r.hidden = restaurantCursor.getInt(restaurantCursor.getColumnIndex("oof")) > 0;
        r.cuisineId = restaurantCursor.getInt(restaurantCursor.getColumnIndex("cuisine"));
        // cuisineId holds the single cuisine from the grouped row, while a separate query fills
        // the full cuisine name list.
        r.cuisine = getCuisineNames(r.id);
        r.schedule = restaurantCursor.getString(restaurantCursor.getColumnIndex("schedule"));
        r.description = restaurantCursor.getString(restaurantCursor.getColumnIndex("description"));
        r.priceRank = restaurantCursor.getInt(restaurantCursor.getColumnIndex("price_rank"));
        r.oofReason = restaurantCursor.getString(restaurantCursor.getColumnIndex("oof_reason"));
        // A hidden restaurant without a reason gets the localized "closed" string, which needs
        // appContext from an earlier open.
        if (r.hidden && TextUtils.isEmpty(r.oofReason)) {
            r.oofReason = appContext.getResources().getString(R.string.closed);
        }

        // Coordinates are read only when both lat and long are non-null. Otherwise latitude and
        // longitude keep their defaults.
        r.hasLocation = !restaurantCursor.isNull(restaurantCursor.getColumnIndex("lat"))
                && !restaurantCursor.isNull(restaurantCursor.getColumnIndex("long"));
        if (r.hasLocation) {
            r.latitude = restaurantCursor.getFloat(restaurantCursor.getColumnIndex("lat"));
            r.longitude = restaurantCursor.getFloat(restaurantCursor.getColumnIndex("long"));
        }
        // This runs another query each call, counting offers valid today.
        r.offersCount = countOffersForRestaurant(restaurantId);
        r.phones = parsePhones(restaurantCursor.getString(restaurantCursor.getColumnIndex("phones")), r.id);


        if (AppPreferences.dbUpdateInfo.versionDate >= 0) {
            r.commentsCount = restaurantCursor.getInt(restaurantCursor.getColumnIndex("ratings_comment_count"));
            r.ratingCount = restaurantCursor.getInt(restaurantCursor.getColumnIndex("ratings_count"));
            r.foodRating = restaurantCursor.getInt(restaurantCursor.getColumnIndex("ratings_food"));
            r.serviceRating = restaurantCursor.getInt(restaurantCursor.getColumnIndex("ratings_service"));
            r.atmosphereRating = restaurantCursor.getInt(restaurantCursor.getColumnIndex("ratings_atmosphere"));
        } else {
            // -1 marks the ratings as unavailable for this database.
            r.commentsCount = -1;
        }

        if (AppPreferences.hasSchedule()) {
            int openColumn = restaurantCursor.getColumnIndex("open");
            boolean isNull = restaurantCursor.isNull(openColumn);
            // A null sum, for example when the left join found no schedule rows, leaves openNow at
            // its default.
            if (!isNull) {
                r.openNow = restaurantCursor.getFloat(openColumn) > 0;
            }
        }

        // hasDetails is set before the promoted check, so a restaurant read from a database
        // without the promoted table is still complete.
        r.hasDetails = true;
        restaurantCursor.close();
        // The promoted flag comes from a separate query and counts only promotions whose valid_to
        // is today or later. Without the promoted table it stays false.
        if (!SchemaQueries.tableExists("restaurants_promoted", getDatabase(false)))
            return r;
        sql = "SELECT count(id) as total FROM restaurants_promoted WHERE restaurant_id=" + restaurantId +
                " AND valid_to >= '" + formatToday("-") + "'";
        restaurantCursor = getDatabase(false).rawQuery(sql, null);
        if (restaurantCursor.moveToFirst()) {
            int found = restaurantCursor.getInt(restaurantCursor.getColumnIndex("total"));
            r.promoted = (found > 0);
        }
        restaurantCursor.close();
        return r;
    }

    /**
     * Gathers contact data for one restaurant: email recipients, group name, web page, and the
     * payment type, place option and service type ids from three link tables. The first row is
     * read directly, so the restaurant must exist and join to both a county and a restaurant
     * group.
     */
    public static SearchFilters getRestaurantContact(int restaurantId) {
        String ridStr = Integer.toString(restaurantId);
        String lang = AppUtils.languageSuffix();
        String sql = String.format(
                Locale.US,
                "SELECT restaurants.search_name, restaurants.email, counties.state_id as state, "
                        + "restaurant_groups.name%s as rgroup FROM restaurants "
                        + "JOIN counties ON restaurants.county_id = counties.id "
                        + "JOIN restaurant_groups ON restaurants.rest_group_id = restaurant_groups.id "
                        + "WHERE restaurants.id = %d",
                lang, restaurantId);
        SQLiteDatabase db = getDatabase(false);
        Cursor keyCursor = db.rawQuery(sql, null);
        keyCursor.moveToFirst();
        SearchFilters contact = new SearchFilters();
        contact.email = keyCursor.getString(keyCursor.getColumnIndex("email"));
        // The email field may hold several addresses separated by commas. The part before the
        // first comma becomes recipient, and the rest, split on commas with the spaces around them
        // removed, becomes ccRecipients. "one, two ,three" gives recipient "one" and cc {"two",
        // "three"}. Without a comma, or with one only at position 0, the whole field is the
        // recipient and cc is null.
        int commaPosition = contact.email.indexOf(',');
        contact.recipient = commaPosition > 0 ? contact.email.substring(0, commaPosition) : contact.email;
        contact.ccRecipients = commaPosition > 0 ? contact.email.replaceFirst("[^,]*,\\s*", "").split("\\s*,\\s*") : null;
        int stateCode = keyCursor.getInt(keyCursor.getColumnIndex("state"));
        // The state must be present in LookupTables.states, because its name is lowercased below.
        String stateName = LookupTables.states.get(stateCode);
        String searchName = keyCursor.getString(keyCursor.getColumnIndex("search_name"));
        contact.groupName = keyCursor.getString(keyCursor.getColumnIndex("rgroup"));
        // The web page address is built from the language, the state name and the search name.
        // Both names are lowercased and spaces become hyphens, so "Old Town" becomes "old-town".
        contact.website = String.format(Locale.US, "https://%s/%s/%s/restaurant/%s/", "www.dining-guide.example",
                AppPreferences.getLanguage(), stateName.toLowerCase().trim().replace(" ", "-"),
                searchName.toLowerCase().trim().replace(" ", "-"));
        keyCursor.close();
        sql = "SELECT restaurants_payment_types.payment_type_id FROM restaurants_payment_types WHERE restaurants_payment_types.restaurant_id = " + ridStr;
        keyCursor = db.rawQuery(sql, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop does
        // not run and the list stays empty.
        keyCursor.moveToFirst();
        while (!keyCursor.isAfterLast()) {
            contact.paymentTypeIds.add(keyCursor.getInt(0));
            keyCursor.moveToNext();
        }
        keyCursor.close();
        sql = "SELECT restaurants_place_options.place_option_id FROM restaurants_place_options WHERE restaurants_place_options.restaurant_id = " + ridStr;
        keyCursor = db.rawQuery(sql, null);
        keyCursor.moveToFirst();
        while (!keyCursor.isAfterLast()) {
            contact.placeOptionIds.add(keyCursor.getInt(0));
            keyCursor.moveToNext();
        }
        keyCursor.close();
        sql = "SELECT restaurants_service_types.service_type_id FROM restaurants_service_types WHERE restaurants_service_types.restaurant_id = " + ridStr;
        keyCursor = db.rawQuery(sql, null);
        keyCursor.moveToFirst();
        while (!keyCursor.isAfterLast()) {
            contact.serviceTypeIds.add(keyCursor.getInt(0));
            keyCursor.moveToNext();
        }
        keyCursor.close();
        return contact;
    }

    /**
     * Returns {has gallery, has menu, has offers valid today}. The restaurant row must exist,
     * because the first row is read directly.
     */
    public static boolean[] getRestaurantFlags(int restaurantId) {
        String sql = "SELECT restaurants.has_gallery, restaurants.has_menu FROM restaurants WHERE restaurants.id = " + Integer.toString(restaurantId);
        SQLiteDatabase db = getDatabase(false);
        Cursor restCursor = db.rawQuery(sql, null);
        restCursor.moveToFirst();
        boolean[] flags = new boolean[]{restCursor.getInt(0) > 0, restCursor.getInt(1) > 0, countOffersForRestaurant(restaurantId) > 0};
        restCursor.close();
        return flags;
    }

    /**
     * Returns one randomly chosen image per active campaign for the current language.
     */
    public static List<Campaign> getCampaigns() {
        // Rows come ordered by position, one row per qualifying image, for campaigns valid today
        // or later whose images are tagged 'any' or the current suffix. Consecutive rows sharing a
        // campaign id form a group. When the id changes the group is shuffled and its first
        // element kept, so each run of rows yields one random image.
        List<Campaign> campaigns = new ArrayList<>();
        SQLiteDatabase db = getDatabase(false);
        if (SchemaQueries.tableExists("app_campaigns", db)
                && SchemaQueries.tableExists("app_campaign_images", db)) {
            String lang = AppUtils.languageSuffix();
            String sql = String.format(Locale.US,
                    "select a.id, b.id as image_id, a.action, a.action_value%s as value, a.position"
                            + " from app_campaign_images b, app_campaigns a"
                            + " where b.campaign_id=a.id and a.valid_to >= '%s' and b.lang in ('any', '%s')"
                            + " order by a.position", lang, formatToday("-"), lang);
            Cursor cursor = getDatabase(false).rawQuery(sql, null);
            List<Campaign> group = new ArrayList<>();
            int lastId = -1;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
                String action = cursor.getString(cursor.getColumnIndex("action"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                // A change of id closes the previous group. lastId starts at -1 with an empty
                // group, so the first row only opens a group.
                if (lastId != id && group.size() > 0) {
                    if (group.size() > 1) {
                        Collections.shuffle(group);
                    }
                    campaigns.add(group.get(0));
                    group.clear();
                }
                group.add(new Campaign(id, imageId, action, value));
                lastId = id;
            }
            // The last group has no later id change, so it is closed here after the loop.
            if (group.size() > 0) {
                if (group.size() > 1) {
                    Collections.shuffle(group);
                }
                campaigns.add(group.get(0));
            }
            cursor.close();
        }
        return campaigns;
    }

    /**
     * Returns "" rather than null when extras has no phone_number row.
     */
    public static String getPhoneNumber() {
        String query = "SELECT val FROM extras WHERE key='phone_number'";
        SQLiteDatabase db = getDatabase(false);
        Cursor cursor = db.rawQuery(query, null);
        String number = "";
        if (cursor.moveToFirst()) {
            number = cursor.getString(cursor.getColumnIndex("val"));
        }
        cursor.close();
        return number;
    }

    /**
     * Splits on commas, slashes and the lowercase letter y, then trims each part, so "100 / 200 y
     * 300" gives {"100", "200", "300"}. An empty string returns null, not an empty array.
     * phoneList must not be null.
     */
    public static String[] parsePhones(String phoneList, int rest_id) {
        String[] phones = null;
        if (!phoneList.isEmpty()) {
            phones = phoneList.split("[,/y]");
            int len = phones.length;
            for (int i = 0; i < len; i++) {
                phones[i] = phones[i].trim();
            }
            // For this one restaurant id, when exactly two parts come out and the second is longer
            // than 26 characters, the second part is cut at index 16 into two entries, giving
            // three in all.
            if (rest_id == 271 && len == 2 && phones[1].length() > 26) {
                return new String[]{
                        phones[0],
                        phones[1].substring(0, 16),
                        phones[1].substring(16, phones[1].length())
                };
            }
        }
        return phones;
    }

    /**
     * Returns the ids of every county in the given state, in the order the query returns them.
     */
    public static ArrayList<Integer> getCountyIdsForState(Integer id) {
        ArrayList<Integer> results = new ArrayList<>();
        String query = "SELECT counties.id FROM counties WHERE counties.state_id = " + id;
        SQLiteDatabase db = getDatabase(false);
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            results.add(cursor.getInt(0));
        }
        cursor.close();
        return results;
    }

    /**
     * Returns each cuisine id used by at least one restaurant in the state. GROUP BY removes
     * duplicates.
     */
    public static ArrayList<Integer> getCuisineIdsForState(Integer id) {
        ArrayList<Integer> results = new ArrayList<>();
        String query = "SELECT restaurants_cuisines.cuisine_id"
                + " FROM restaurants"
                + " JOIN restaurants_cuisines ON restaurants_cuisines.restaurant_id = restaurants.id"
                + " JOIN counties ON restaurants.county_id = counties.id"
                + " WHERE counties.state_id = " + id + " GROUP BY restaurants_cuisines.cuisine_id";
        SQLiteDatabase db = getDatabase(false);
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            results.add(cursor.getInt(0));
        }
        cursor.close();
        return results;
    }

    /**
     * Returns {latitude, longitude} of the state. The state row must exist, because the first row
     * is read directly.
     */
    public static float[] getStateCoordinates(int stateId) {
        float[] latlng = new float[2];
        String query = "SELECT states.latitud, states.longitud FROM states WHERE states.id = " + Integer.toString(stateId);
        SQLiteDatabase db = getDatabase(false);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        latlng[0] = cursor.getFloat(0);
        latlng[1] = cursor.getFloat(1);
        cursor.close();
        return latlng;
    }

    /**
     * Counts offers in the state that are valid today, inclusive at both ends. It returns 0 when
     * the offers table is missing.
     */
    public static int countOffersForState(int stateId) {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("offers", db))
            return 0;
        String today = formatToday("-");
        String sql =
                "SELECT COUNT(*) FROM offers"
                        + " JOIN restaurants ON offers.restaurant_id = restaurants.id"
                        + " JOIN counties ON counties.id = restaurants.county_id"
                        + " WHERE counties.state_id = " + Integer.toString(stateId) + " AND"
                        + " offers.valid_from <= '" + today + "' AND"
                        + " offers.valid_to >= '" + today + "'";

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int found = cursor.getInt(0);
        cursor.close();
        return found;
    }

    /**
     * Returns the bytes of one campaign image, or null when the table or the row is missing.
     */
    public static byte[] getCampaignImage(int imageId) {
        byte[] data = null;
        if (SchemaQueries.tableExists("app_campaign_images", getDatabase(false))) {
            String sql = "SELECT data as picture "
                    + "FROM app_campaign_images "
                    + "WHERE id=?";
            SQLiteDatabase db = getDatabase(false);
            Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(imageId)});
            if (cursor.moveToNext()) {
                data = cursor.getBlob(cursor.getColumnIndex("picture"));
            }
            cursor.close();
        }

        return data;
    }

    /**
     * Counts promotion rows valid today or later in the state, so a restaurant with two valid
     * promotions counts twice. It returns 0 without the promoted table.
     */
    public static int countPromotedForState(int stateId) {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("restaurants_promoted", db))
            return 0;
        String today = formatToday("-");
        String sql =
                "SELECT COUNT(*)"
                        + " FROM restaurants_promoted"
                        + " JOIN restaurants ON restaurants_promoted.restaurant_id = restaurants.id"
                        + " JOIN counties ON counties.id = restaurants.county_id"
                        + " WHERE counties.state_id = " + Integer.toString(stateId) + " AND"
                        + " restaurants_promoted.valid_to >= '" + today + "'";

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int found = cursor.getInt(0);
        cursor.close();
        return found;
    }

    /**
     * Counts the active campaign images; falls back to the promoted restaurants of the state when there are none.
     */
    public static int countCampaigns(int stateId) {
        // Counts qualifying image rows, not distinct campaigns, so one campaign with three images
        // adds 3. The state's promoted count takes its place only when that total is 0 or the
        // campaign tables are missing. With 0 images and 4 valid promotions it returns 4.
        String lang = AppUtils.languageSuffix();
        int total = 0;
        SQLiteDatabase db = getDatabase(false);
        if (SchemaQueries.tableExists("app_campaigns", db)
                && SchemaQueries.tableExists("app_campaign_images", db)) {

            String sql = String.format(Locale.US,
                    "select count(*) from app_campaign_images b, app_campaigns a"
                            + " where b.campaign_id=a.id and a.valid_to >= '%s' and b.lang in ('any', '%s')"
                            + " order by a.position", formatToday("-"), lang);
            Cursor cursor = getDatabase(false).rawQuery(sql, null);
            cursor.moveToFirst();
            total += cursor.getInt(0);
            cursor.close();
        }
        if (total < 1) {
            total += countPromotedForState(stateId);
        }
        return total;
    }

    /**
     * Counts a restaurant's gallery rows. It does not check that the gallery table exists.
     */
    public static int countGalleryItems(int restaurantId) {
        String sql = "SELECT COUNT(*) as count FROM gallery"
                + " WHERE restaurant_id = " + Integer.toString(restaurantId);

        SQLiteDatabase db = getDatabase(false);
        Cursor countCursor = db.rawQuery(sql, null);
        countCursor.moveToFirst();
        int found = countCursor.getInt(0);
        countCursor.close();
        return found;
    }

    /**
     * Counts one restaurant's offers valid today, inclusive at both ends, or returns 0 without the
     * offers table. getRestaurantDetails and getRestaurantFlags both call it.
     */
    public static int countOffersForRestaurant(long restaurantId) {
        SQLiteDatabase db = getDatabase(false);
        if (!SchemaQueries.tableExists("offers", db)) return 0;
        String today = formatToday("-");
        String sql = "SELECT COUNT(*) as count"
                + " FROM offers"
                + " WHERE offers.restaurant_id = " + Long.toString(restaurantId) + " AND"
                + " offers.valid_from <= '" + today + "' AND"
                + " offers.valid_to >= '" + today + "'";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Gives one row per state, holding _id and its restaurant count, ordered by state name. When
     * the out-of-service preference is off, the oof = 0 test joins the counties join condition, so
     * hidden restaurants drop out of the counts.
     */
    public static Cursor getStatesWithCounts() {
        String sql = String.format(Locale.US,
                "SELECT counties.state_id as _id, COUNT(*) as count FROM restaurants"
                        + " JOIN counties ON restaurants.county_id = counties.id %s"
                        + " JOIN states ON states.id = counties.state_id"
                        + " GROUP BY counties.state_id ORDER BY states.name ASC",
                            AppPreferences.isOutOfService() ? "" : " AND restaurants.oof = 0 ");
        SQLiteDatabase db = getDatabase(false);
        return db.rawQuery(sql, null);
    }

    /**
     * Resolves each cuisine id through LookupTables.cuisines and joins the names with ", ". isLast
     * keeps the separator off the final name, so ids 2 and 5 give "<name of 2>, <name of 5>". A
     * restaurant with no cuisines gives "".
     */
    public static String getCuisineNames(int restaurant) {
        String sql = "SELECT restaurants_cuisines.cuisine_id"
                + " FROM restaurants_cuisines"
                + " WHERE " + "restaurants_cuisines.restaurant_id ="
                + Integer.toString(restaurant);
        SQLiteDatabase db = getDatabase(false);
        Cursor cuisineIds = db.rawQuery(sql, null);
        String names = "";
        while (cuisineIds.moveToNext()) {
            int id = cuisineIds.getInt(0);
            String item = LookupTables.cuisines.get(id);
            names += item + (cuisineIds.isLast() ? "" : ", ");
        }
        cuisineIds.close();
        return names;
    }

    /**
     * Opens or creates the database.
     *
     * @param context Context from which the database will be opened.
     * @return True if succeeded, false otherwise.
     */
    public static boolean initDatabase(Context context) {
        // AppPreferences is initialized on every call, before the early return. So preferences are
        // ready even when a helper is already active, and in that case the stored path is not
        // reopened.
        try {
            AppPreferences.initialize(context);
            if (dbHelper != null)
                return true;
            return openAndVerify(context, AppPreferences.getDbPath(), false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the given file as the active database and reports the outcome.
     */
    public static boolean openAndVerify(Context context, String filePath, boolean verifyIntegrity) {
        // On success the file becomes active. The outcome always goes to CrashReporter, and only
        // the ok flag is returned.
        OpenResult result = openDatabaseChecked(context, filePath, true, verifyIntegrity);
        CrashReporter.reportDatabaseState(result);
        return result.ok;
    }

    /**
     * Checks the given encrypted database file without making it the active one.
     */
    public static OpenResult inspectDatabase(Context context, String filePath, boolean verifyIntegrity) {
        // Opens with encryption, checks the file, then closes it; the active database and helper
        // stay as they were.
        return openDatabaseChecked(context, filePath, false, verifyIntegrity);
    }

    /**
     * Checks the given database file without making it the active one.
     */
    public static OpenResult inspectDatabaseFile(Context context, String filePath, boolean verifyIntegrity,
                                                 boolean encrypted) {
        // Like inspectDatabase, but the caller chooses whether the file is opened with a key.
        return openDatabase(context, filePath, false, verifyIntegrity, encrypted);
    }

    /**
     * Applies the updates contained in the file at the location indicated to the current database,
     * deletes that file, renames the current database file after its new version and reopens it
     * with an integrity check.
     */
    public static Boolean replaceDatabaseFile(Context context, String filePath, ProgressListener progressListener) {
        // Returns FALSE for a null, empty or missing path. The update file is opened with the
        // platform SQLite classes and no key, while the active database goes through SQLCipher.
        final Boolean result = Boolean.FALSE;
        Context localContext = context.getApplicationContext();
        if (filePath == null || filePath.equals("") || !(new File(filePath).exists())) {
            return result;
        }
        File input = new File(filePath);
        android.database.sqlite.SQLiteDatabase inputDb = null;
        android.database.sqlite.SQLiteOpenHelper inputHelper = null;
        int updateCount = 0;
        try {
            inputHelper = new android.database.sqlite.SQLiteOpenHelper(localContext, filePath, null, 1) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            inputDb = inputHelper.getReadableDatabase();
            // Any failure while opening the update file or counting its updates returns false
            // before the active database is touched.
            updateCount = SchemaQueries.countUpdates(inputDb);
        } catch (Exception ex) {
            if (inputDb != null) inputDb.close();
            if (inputHelper != null) inputHelper.close();
            return result;
        }
        try {
            // Updates are written into the active database through its writable handle.
            boolean updateResult = DbMigrator.applyUpdates(getDatabase(true), inputDb, updateCount, progressListener);
            // A false result from applyUpdates ends the method with false. The finally block still
            // closes the update file and deletes it, whatever the outcome.
            if (!updateResult) return result;
        } catch (Exception ex) {
            return result;
        } finally {
            inputDb.close();
            inputHelper.close();
            input.delete();
        }

        // After a successful update the active file is renamed to guide-<version>.db in its own
        // directory, using the version read from the updated database, so version 42 gives
        // guide-42.db. The renamed file is then reopened as active with an integrity check, and
        // that result is returned.
        File dbFile = new File(AppPreferences.getDbPath());
        File backup = new File(dbFile.getParent() + String.format(Locale.US, "/guide-%d.db", currentVersionDate()));
        dbFile.renameTo(backup);
        return openAndVerify(localContext, backup.getPath(), true);
    }

    /**
     * Returns the version date of the active database, as read by SchemaQueries through the
     * readable handle.
     */
    public static Integer currentVersionDate() {
        return SchemaQueries.getVersionDateValue(getDatabase(false));
    }

    /**
     * Encrypted form of openDatabase, used by openAndVerify and inspectDatabase.
     */
    private static OpenResult openDatabaseChecked(Context context, String filePath,
                                                  boolean setActive, boolean verifyIntegrity) {
        return openDatabase(context, filePath, setActive, verifyIntegrity, true);
    }

    /**
     * Opens the database, optionally performs an integrity check, and optionally makes it the active one.
     */
    private static OpenResult openDatabase(Context context, String filePath,
                                           boolean setActive, boolean verifyIntegrity, boolean encrypted) {
        // appContext is overwritten here even for inspections that do not make the file active.
        appContext = context.getApplicationContext();
        OpenResult result = new OpenResult(false, "", 0);
        result.path = filePath;
        // A null, empty or missing path returns the not-ok result, with path already set.
        if (filePath == null || filePath.equals("") || !(new File(filePath).exists())) {
            return result;
        }

        if (!libsLoaded) {
            SQLiteDatabase.loadLibs(appContext, appContext.getFilesDir());
            libsLoaded = true;
        }

        SQLiteOpenHelper tmpHelper = null;
        try {
            // The helper has version 1 and empty onCreate and onUpgrade, so opening a file runs no
            // schema setup. Schema work happens through DbMigrator further down.
            tmpHelper = new SQLiteOpenHelper(appContext, filePath, null, 1, null,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase database) {
                            // Delete the corrupted file and restart from the splash screen.
                            CrashReporter.reportCorruption();
                            database.close();
                            File corruptedFile = new File(database.getPath());
                            corruptedFile.delete();
                            // appContext is not an Activity, so starting an activity from it needs
                            // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK drops the screens that used the
                            // deleted file.
                            Intent relaunch = new Intent(appContext, SplashActivity.class);
                            relaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(relaunch);
                        }
                    }) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        } catch (Exception e) {
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            // Encrypted files are opened with the app key and the others with a null key.
            String key = encrypted ? "DB_KEY_PLACEHOLDER" : null;
            db = tmpHelper.getWritableDatabase(key);
            CrashReporter.recordTimestamp("Current_db_opened");
            if (verifyIntegrity) {
                cursor = db.rawQuery("pragma integrity_check", null);
                cursor.moveToFirst();
                String integrity = cursor.getString(0);
                cursor.close();
                CrashReporter.reportIntegrity(integrity);
                if (!integrity.equalsIgnoreCase("ok")) {
                    db.close();
                    tmpHelper.close();
                    return result;
                }
                else
                    result.checked = true;
            }
        } catch (Exception ex) {
            // Any failure while opening or checking closes whatever was opened and returns the
            // not-ok result.
            try {
                if (cursor != null) cursor.close();
                if (db != null) db.close();
                tmpHelper.close();
            } catch (Exception closeEx) {
                if (db != null) db.close();
                tmpHelper.close();
            }
            return result;
        }

        try {
            // Only databases with an extras table are accepted.
            if (!SchemaQueries.tableExists("extras", db)) {
                db.close();
                tmpHelper.close();
                return result;
            }

            // Migration runs only when the full table set is present. A file that has extras but
            // lacks other tables is still accepted, and onDatabaseOpened then sets versionDate to
            // -1.
            boolean tablesExist = SchemaQueries.allTablesExist(db);
            if (tablesExist) {
                DbMigrator.migrate(db);
            }

            result.ok = true;
            // The version is read from the same handle after any migration.
            result.version = SchemaQueries.getVersionDateValue(db);

            // The order matters here. The previous readable handle and helper are closed before
            // the new helper is stored, and extras are loaded from the new database. The path is
            // saved and the readable handle opened (lookup tables, filters, schedule and comments
            // state) before "db_changed" goes out, so receivers that query straight away see the
            // new file.
            if (setActive) {
                closeDatabase();
                closeHelper();

                dbHelper = tmpHelper;
                SchemaQueries.loadExtras(db);
                AppPreferences.setDbPath(filePath);
                getDatabase(false);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("db_changed"));
            } else {
                // An inspection closes both the handle and its helper, so nothing from it stays
                // open.
                db.close();
                tmpHelper.close();
            }
            return result;
        } catch (Exception ex) {
            if (db != null) db.close();
            if (tmpHelper != null) tmpHelper.close();
            return result;
        }
    }

    /**
     * Drops the cached readable handle and the language receiver, but leaves the helper open until
     * closeHelper. The next readable request reopens the handle and builds new filters.
     */
    private static void closeDatabase() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(langReceiver);
        opened = false;
        if (readDb != null) readDb.close();
        readDb = null;
    }

    /**
     * Closes and forgets the active helper. Queries fail until another active open stores a new
     * one.
     */
    public static void closeHelper() {
        if (dbHelper != null) dbHelper.close();
        dbHelper = null;
    }

    /**
     * True only with a helper and a cached readable handle that is still open. It decides whether
     * getDatabase reuses readDb and whether onDatabaseOpened recreates filters.
     */
    private static boolean isDatabaseOpen() {
        return (dbHelper != null && readDb != null && readDb.isOpen());
    }

    /**
     * Rebuilds one restaurant's restaurants_ratings row from its comments inside a transaction,
     * deleting the old row and inserting the aggregate. With three comments, two of them rated
     * food 4 and 2, ratings_count is 2 (non-null rating ids), ratings_comment_count is 3 and
     * ratings_food is 3. COALESCE turns averages with no ratings into 0, and no comments means no
     * row is inserted.
     */
    public static boolean refreshRestaurantRatings(long restaurantId) {
        long localVersion = AppPreferences.getDbUpdateInfo().versionDate;
        if (localVersion < 0) {
            return false;
        }
        SQLiteDatabase db = getDatabase(true);
        try {
            db.beginTransaction();
            db.delete("restaurants_ratings", "restaurants_ratings.id =?", new String[]{
                    String.valueOf(restaurantId)});
            db.execSQL(" INSERT INTO restaurants_ratings " +
                    String.format("SELECT name as id, count(rating.id) as ratings_count, count(thread.id) as ratings_comment_count, " +
                            " COALESCE(avg(rating.food), 0) as ratings_food, COALESCE(avg(rating.service), 0) as ratings_service, " +
                            " COALESCE(avg(rating.environment), 0) as ratings_atmosphere" +
                            " FROM comment" +
                            " LEFT JOIN thread ON comment.thread_id = thread.id" +
                            " LEFT JOIN rating ON comment.rating_id = rating.id" +
                            " WHERE name = %s GROUP BY comment.thread_id",
                            String.valueOf(restaurantId)));
            // A failing statement skips this call, so endTransaction rolls back the delete and the
            // method returns false.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a comment together with its rating and thread.
     *
     * @return The inserted comment row id and the restaurant id, or null if nothing was inserted.
     */
    public static Pair<Long, Long> insertComment(Comment comment) {
        // Returns null without writing when versionDate is negative.
        long localVersion = AppPreferences.getDbUpdateInfo().versionDate;
        if (localVersion < 0) {
            return null;
        }
        SQLiteDatabase db = getDatabase(true);
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            // The rating row, keyed by comment.rating.commentId, is inserted only if no row with
            // that id exists yet.
            Cursor ratingCursor = db.rawQuery("select 1 from rating where id = ?",
                    new String[]{String.valueOf(comment.rating.commentId)});
            if (ratingCursor.getCount() == 0) {
                values.put("food", Integer.valueOf(comment.rating.food));
                values.put("service", Integer.valueOf(comment.rating.service));
                values.put("environment", Integer.valueOf(comment.rating.environment));
                values.put("id", Long.valueOf(comment.rating.commentId));
                db.insert("rating", null, values);
            }
            ratingCursor.close();
            // An existing thread for the restaurant takes priority: its id overwrites
            // comment.threadId so the comment links to it. Otherwise a new thread is created with
            // the comment's threadId and forum 0.
            Cursor threadCursor = db.rawQuery("select id from thread where thread.name = ?",
                    new String[]{String.valueOf(comment.restaurantId)});
            try {
                if (!threadCursor.moveToFirst()) {
                    values.clear();
                    values.put("name", Long.valueOf(comment.restaurantId));
                    values.put("forum_id", Integer.valueOf(0));
                    values.put("title", comment.restaurantName);
                    values.put("id", comment.threadId);
                    db.insert("thread", null, values);
                } else {
                    comment.threadId = String.valueOf(threadCursor.getLong(0));
                }
            } catch (Exception ex) {
                // An error while handling the thread is printed, and the comment is still inserted
                // afterwards.
                ex.printStackTrace();
            } finally {
                threadCursor.close();
            }
            // values is cleared between inserts so no column from the previous row leaks into the
            // next.
            values.clear();
            values.put("created", comment.createdAt);
            values.put("content", comment.content);
            values.put("owner", comment.account.getDisplayName());
            values.put("thread_id", comment.threadId);
            values.put("rating_id", Long.valueOf(comment.rating.commentId));
            values.put("id", Long.valueOf(comment.commentId));
            long rowId = db.insert("comment", null, values);
            // The transaction is marked successful even when the comment insert returned -1, so a
            // rating or thread added above is kept while the method returns null. An exception
            // thrown in this block skips the marking and propagates after endTransaction.
            db.setTransactionSuccessful();
            return rowId != -1L ? new Pair<>(Long.valueOf(rowId), Long.valueOf(comment.restaurantId)) : null;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * These tables are replaced wholesale by importFromFile, in this order.
     */
    static String[] syncedTables = new String[]{
            "comment", "forum", "rating", "thread",
    };

    /**
     * Replaces the comment tables of the current database with those of the given file.
     */
    public static boolean importFromFile(String filePath) {
        // Works in two phases. First the file is opened with the platform SQLite classes and must
        // contain a forum table; any error there returns false before the active database changes.
        // appContext must come from an earlier open.
        if (filePath == null || filePath.equals("") || !(new File(filePath).exists()))
            return false;
        android.database.sqlite.SQLiteDatabase inputDb = null;
        android.database.sqlite.SQLiteOpenHelper inputHelper = null;
        android.database.Cursor mainCursor = null;
        try {
            inputHelper = new android.database.sqlite.SQLiteOpenHelper(appContext, filePath, null, 1) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            inputDb = inputHelper.getReadableDatabase();
            mainCursor = inputDb.rawQuery("SELECT * FROM forum", null);
            mainCursor.moveToFirst();
        } catch (Exception ex) {
            return false;
        } finally {
            if (mainCursor != null) mainCursor.close();
            if (inputHelper != null) inputHelper.close();
            if (inputDb != null) inputDb.close();
        }

        SQLiteDatabase db = null;
        try {
            db = getDatabase(true);
            // Second phase: the file is attached to the active database as tempDb so the copies
            // below can read from it.
            db.execSQL("ATTACH DATABASE " + DatabaseUtils.sqlEscapeString(filePath) + " AS tempDb KEY ''");
            try {
                db.beginTransaction();
                // CREATE TABLE ... AS SELECT copies column names and rows, but not the constraints
                // or indexes of the source tables.
                for (String item : syncedTables) {
                    db.execSQL("DROP TABLE IF EXISTS main." + item);
                    db.execSQL("CREATE TABLE main." + item + " AS SELECT * FROM tempDb." + item);
                }
                // The ratings table is dropped and rebuilt from the copied comments so its totals
                // match them.
                db.execSQL("DROP TABLE IF EXISTS main.restaurants_ratings");
                if (SchemaQueries.needsRatingsTable(db)) DbMigrator.createRatingsTable(db);
                DbMigrator.populateRatings(db);
                db.setTransactionSuccessful();
            } catch (Exception exs) {
                exs.printStackTrace();
                return false;
            } finally {
                // The transaction ends before the DETACH, so the detach runs outside it.
                db.endTransaction();
                db.execSQL("DETACH tempDb");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True only after a successful active open followed by a readable open, with the libraries
     * loaded.
     */
    public static boolean isReady() {
        return opened && readDb != null && appContext != null && dbHelper != null && libsLoaded;
    }

    /**
     * Readable access reuses one cached handle, while each writable request asks the helper again.
     * Every path here runs onDatabaseOpened, which rebuilds lookup tables. The filters object is
     * replaced unless the readable handle is already open, so a writable request beside it keeps
     * the selections.
     */
    private static SQLiteDatabase getDatabase(boolean writable) {

        SQLiteDatabase db = null;
        if (writable) {
            // Each writable request asks the helper again and reruns onDatabaseOpened, which
            // reloads the lookup tables and the schedule flag.
            db = getHelper().getWritableDatabase("DB_KEY_PLACEHOLDER");
            onDatabaseOpened(db);
        } else {

            // onDatabaseOpened runs before readDb is stored, so isDatabaseOpen is still false
            // inside it and filters is rebuilt on every fresh readable open.
            if (!isDatabaseOpen()) {

                db = getHelper().getReadableDatabase("DB_KEY_PLACEHOLDER");
                onDatabaseOpened(db);
                readDb = db;
                opened = true;
            } else {
                db = readDb;

            }
        }
        return db;
    }

    /**
     * Runs on every open from getDatabase. Unless the readable handle is already open, it replaces
     * filters with a fresh FilterState. It registers the language receiver once and records
     * whether the schedule table exists. It also sets versionDate: -1 when the full table
     * set is missing, otherwise at least 0. The comment and rating methods check versionDate < 0
     * and skip their work, so this value gates them.
     */
    private static void onDatabaseOpened(SQLiteDatabase db) {
        // The lookup tables reload from the given handle on every call, writable opens included.
        LookupTables.loadAll(db);
        if (!isDatabaseOpen())
            filters = new FilterState(appContext);
        // LocalBroadcastManager keeps each registration separately, so unregistering first leaves
        // exactly one registration of langReceiver across repeated opens.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(langReceiver);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(langReceiver,
                new IntentFilter("lang_changed"));
        AppPreferences.setHasSchedule(SchemaQueries.horariosTableExists(db));
        if (SchemaQueries.allTablesExist(db)) {
            DbVersionInfo info = AppPreferences.dbUpdateInfo;
            // versionDate moves only from negative to 0 here; a positive value already stored is
            // kept.
            if (info.versionDate < 0) {
                info.versionDate = 0;
                AppPreferences.setDbUpdateInfo(info);
            }
        } else {
            DbVersionInfo info = AppPreferences.dbUpdateInfo;
            info.versionDate = -1;
            AppPreferences.setDbUpdateInfo(info);
        }
    }

    /**
     * Returns null before any successful active open, and getDatabase then fails on its first
     * call.
     */
    private static SQLiteOpenHelper getHelper() {
        return dbHelper;
    }

    /**
     * Returns the non-empty tips in the current language. It gives null, not an empty array, when
     * the table is missing or holds no tips. The WHERE clause uses the alias contenido, which
     * SQLite resolves to the selected column.
     */
    public static String[] getCurrentTipItems() {
        ArrayList<String> output = new ArrayList<>();
        SQLiteDatabase db = getDatabase(false);
        if (SchemaQueries.tableExists("tips", db)) {
            String sql = String.format(Locale.US, "SELECT content%s AS contenido FROM tips"
                    + " WHERE contenido <> '' AND contenido IS NOT NULL",
                    AppUtils.languageSuffix());
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                output.add(cursor.getString(0));
            }
            cursor.close();
        }

        return output.size() > 0 ? output.toArray(new String[output.size()]) : null;
    }
}
