/*
 * Answers schema and metadata questions with single queries: whether tables exist, how many
 * patches wait in the plain updates database, and the version and expiry values kept in the extras
 * table, which loadExtras copies into AppPreferences.
 */
package com.ixnovik.app.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

class SchemaQueries {
    static boolean needsRatingsTable(SQLiteDatabase database) {
        return !tableExists("restaurants_ratings", database);
    }

    static int countUpdates(android.database.sqlite.SQLiteDatabase database) {
        Cursor c = database.rawQuery("select COUNT(*) from updates", null);
        // COUNT(*) always yields exactly one row, so moving to it needs no check.
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        return result;
    }

    static Integer getExpireDate(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT val FROM extras WHERE key='expire_date'", null);
        // Defaults to 0 when extras has no expire_date row, while both version readers default to
        // -1.
        Integer expireDate = 0;
        if (c.moveToFirst()) {
            expireDate = c.getInt(c.getColumnIndex("val"));
        }
        c.close();
        return expireDate;
    }

    static Integer getVersionDate(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT val FROM extras WHERE key='version_date'", null);
        Integer versionDate = -1;
        if (c.moveToFirst()) {
            versionDate = c.getInt(c.getColumnIndex("val"));
        }
        c.close();
        return versionDate;
    }

    static Integer getVersionDateValue(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT val FROM extras WHERE key='version_date'", null);
        int versionDate = -1;
        if (c.moveToFirst()) {
            versionDate = c.getInt(c.getColumnIndex("val"));
        }
        c.close();
        return versionDate;
    }

    static boolean allTablesExist(SQLiteDatabase database) {
        boolean result = true;
        for (String tableName : RestaurantDatabase.syncedTables)
            result &= tableExists(tableName, database);
        return result;
    }

    static boolean horariosTableExists(SQLiteDatabase database) {
        return tableExists("horarios", database);
    }

    static boolean tableExists(String tableName, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'", null);
        // True when sqlite_master lists a table of exactly that name; views and indexes do not
        // count.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    static void loadExtras(SQLiteDatabase database) {
        AppPreferences.setDbVersion(
                SchemaQueries.getVersionDate(database));
        AppPreferences.setDbVersionDate(
                SchemaQueries.getVersionDateValue(database));
        AppPreferences.setDbExpire(
                SchemaQueries.getExpireDate(database));
    }
}
