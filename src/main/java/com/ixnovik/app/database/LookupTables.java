/*
 * Caches id-to-name tables from the restaurant database in public static maps; loadAll clears and
 * refills each map in turn from its table. Five of the name columns are chosen by appending the
 * suffix from AppUtils.languageSuffix, while states and counties always read the plain name
 * column.
 */
package com.ixnovik.app.database;

import android.database.Cursor;

import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.CrashReporter;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class LookupTables {
    public static HashMap<Integer, String> states = new HashMap<>();
    public static HashMap<Integer, String> counties = new HashMap<>();
    /**
     * Keeps insertion order, so it lists price ranks in the order the query returned its rows.
     */
    public static LinkedHashMap<Integer, String> priceRanks = new LinkedHashMap<>();
    public static HashMap<Integer, String> cuisines = new HashMap<>();
    public static HashMap<Integer, String> serviceTypes = new HashMap<>();
    public static HashMap<Integer, String> paymentOptions = new HashMap<>();
    public static HashMap<Integer, String> placeOptions = new HashMap<>();

    private static void fillMap(AbstractMap<Integer, String> store, String query, SQLiteDatabase db) {
        // Cleared first, so an empty table leaves the map empty after reporting corruption rather
        // than keeping stale entries.
        store.clear();
        Cursor c = db.rawQuery(query, null);
        if (!c.moveToFirst()) {
            c.close();
            CrashReporter.reportCorruption();
            return;
        }
        do {
            // Column 0 is the id and column 1 the name; a repeated id keeps the last row's name.
            store.put(c.getInt(0), c.getString(1));
        } while (c.moveToNext());
        c.close();
    }

    static void loadAll(SQLiteDatabase db) {
        String lang = AppUtils.languageSuffix();
        fillMap(LookupTables.states,
                "SELECT states.id, states.name FROM states", db);
        fillMap(LookupTables.counties,
                "SELECT counties.id, counties.name FROM counties", db);
        fillMap(LookupTables.priceRanks,
                String.format(Locale.US, "SELECT price_ranks.id, price_ranks.name%s FROM price_ranks", lang), db);
        fillMap(LookupTables.cuisines,
                String.format(Locale.US, "SELECT cuisines.id, cuisines.name%s FROM cuisines", lang), db);
        fillMap(LookupTables.serviceTypes,
                String.format(Locale.US, "SELECT service_types.id, service_types.name%s FROM service_types", lang), db);
        fillMap(LookupTables.paymentOptions,
                String.format(Locale.US, "SELECT payment_options.id, payment_options.name%s FROM payment_options", lang), db);
        fillMap(LookupTables.placeOptions,
                String.format(Locale.US, "SELECT place_options.id, place_options.name%s FROM place_options", lang), db);
    }
}
