/*
 * Restaurant database schema (stubs/, see README): the app never ships its restaurant database, so
 * this is the schema as RestaurantDatabase's queries read it (plain SQLite; the SQLCipher stand-in
 * ignores keys). Localized columns exist twice: "name" (Spanish) and "name_en" (every other
 * language). SampleDatabase fills it with rows; tests may create it and add rows of their own.
 */
package standin;

import android.database.sqlite.SQLiteDatabase;

public final class RestaurantSchema {

    /** Tables of the restaurant database without the comment tables. */
    public static final String[] MAIN = {
            "CREATE TABLE extras (key TEXT PRIMARY KEY, val)",
            "CREATE TABLE states (id INTEGER PRIMARY KEY, name TEXT NOT NULL, latitud REAL, longitud REAL)",
            "CREATE TABLE counties (id INTEGER PRIMARY KEY, name TEXT NOT NULL, state_id INTEGER NOT NULL)",
            "CREATE TABLE price_ranks (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE cuisines (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE service_types (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE payment_options (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE place_options (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE restaurant_groups (id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT NOT NULL)",
            "CREATE TABLE restaurants (id INTEGER PRIMARY KEY, name TEXT NOT NULL, search_name TEXT NOT NULL,"
                    + " address TEXT NOT NULL, phone TEXT NOT NULL DEFAULT '', email TEXT NOT NULL DEFAULT '',"
                    + " oof INTEGER NOT NULL DEFAULT 0, oof_reason TEXT, oof_reason_en TEXT,"
                    + " county_id INTEGER NOT NULL, price_rank_id INTEGER NOT NULL, latitud REAL, longitud REAL,"
                    + " has_menu INTEGER NOT NULL DEFAULT 0, has_gallery INTEGER NOT NULL DEFAULT 0,"
                    + " horario TEXT NOT NULL DEFAULT '', horario_en TEXT NOT NULL DEFAULT '',"
                    + " description TEXT, description_en TEXT, rest_group_id INTEGER NOT NULL)",
            "CREATE TABLE restaurants_cuisines (restaurant_id INTEGER NOT NULL, cuisine_id INTEGER NOT NULL)",
            "CREATE TABLE restaurants_payment_types (restaurant_id INTEGER NOT NULL, payment_type_id INTEGER NOT NULL)",
            "CREATE TABLE restaurants_place_options (restaurant_id INTEGER NOT NULL, place_option_id INTEGER NOT NULL)",
            "CREATE TABLE restaurants_service_types (restaurant_id INTEGER NOT NULL, service_type_id INTEGER NOT NULL)",
            "CREATE TABLE restaurants_profiles (restaurant_id INTEGER NOT NULL, data BLOB)",
            "CREATE TABLE gallery (restaurant_id INTEGER NOT NULL, description TEXT, description_en TEXT, data BLOB,"
                    + " position INTEGER)",
            "CREATE TABLE menu (id INTEGER PRIMARY KEY, restaurant_id INTEGER NOT NULL, description TEXT,"
                    + " description_en TEXT)",
            "CREATE TABLE menu_entries (menu_id INTEGER NOT NULL, price TEXT, name TEXT, name_en TEXT,"
                    + " custom_category TEXT NOT NULL, custom_category_en TEXT NOT NULL)",
            // Dates are 'YYYY-MM-DD', zero-padded: the queries compare them as text.
            "CREATE TABLE restaurants_promoted (id INTEGER PRIMARY KEY, restaurant_id INTEGER NOT NULL,"
                    + " valid_to TEXT NOT NULL, data BLOB)",
            "CREATE TABLE offers (id INTEGER PRIMARY KEY, restaurant_id INTEGER NOT NULL, name TEXT, name_en TEXT,"
                    + " description TEXT, description_en TEXT, price REAL, valid_from TEXT NOT NULL, valid_to TEXT NOT NULL)",
            "CREATE TABLE app_campaigns (id INTEGER PRIMARY KEY, action TEXT NOT NULL, action_value TEXT,"
                    + " action_value_en TEXT, position INTEGER, valid_to TEXT NOT NULL)",
            // lang is 'any' or the language suffix the app uses: '' (Spanish) or '_en'.
            "CREATE TABLE app_campaign_images (id INTEGER PRIMARY KEY, campaign_id INTEGER NOT NULL,"
                    + " lang TEXT NOT NULL, data BLOB)",
            "CREATE TABLE tips (content TEXT, content_en TEXT)",
            // A day column above 0 means open that day; the table's presence turns "open now" on.
            "CREATE TABLE horarios (restaurant_id INTEGER NOT NULL, sunday INTEGER, monday INTEGER,"
                    + " tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER)",
    };

    /**
     * The comment tables (also the whole comments database that the comments update serves).
     * thread.name holds the restaurant id; created is 'yyyy-MM-dd HH:mm:ss'.
     */
    public static final String[] COMMENTS = {
            "CREATE TABLE forum (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE thread (id INTEGER PRIMARY KEY, name TEXT NOT NULL, forum_id INTEGER, title TEXT)",
            "CREATE TABLE rating (id INTEGER PRIMARY KEY, food INTEGER, service INTEGER, environment INTEGER)",
            "CREATE TABLE comment (id INTEGER PRIMARY KEY, thread_id INTEGER, rating_id INTEGER, owner TEXT,"
                    + " created TEXT, content TEXT)",
    };

    /** The table of an update file: each patch is one SQL statement, applied in number order. */
    public static final String UPDATES = "CREATE TABLE updates (number INTEGER PRIMARY KEY, patch BLOB NOT NULL)";

    /** Creates the restaurant database's tables, with or without the comment tables. */
    public static void create(SQLiteDatabase db, boolean withComments) {
        for (String sql : MAIN) db.execSQL(sql);
        if (withComments) {
            for (String sql : COMMENTS) db.execSQL(sql);
        }
    }

    private RestaurantSchema() {
    }
}
