/*
 * Sample restaurant database builder (stubs/, see README): writes small plain-SQLite files with the
 * RestaurantSchema tables and the plainest rows that show each screen. Used by the stand-in server
 * (UpdateFiles serves what it builds), the README's start and the tests. It runs on the platform
 * SQLite classes, so it works anywhere Robolectric runs.
 *
 *   File db = SampleDatabase.build(new File(dir, "alamesa-20240601.db"));          // version VERSION
 *   File db2 = SampleDatabase.build(file, 20240701);                                 // another version_date
 *   File upd = SampleDatabase.buildUpdate(file, SampleDatabase.versionPatch(20240701), "UPDATE ...");
 *   File com = SampleDatabase.buildComments(file);                                   // comments database
 *
 * Rows (ids are the constants below): states HAVANA (counties CENTRO, VEDADO) and MATANZAS (county
 * VARADERO); cuisines CUBAN, ITALIAN, SEAFOOD; price ranks CHEAP, MODERATE, EXPENSIVE; restaurants
 *   ESQUINA  "La Esquina Azul", Vedado, cuisines Cuban + Seafood, moderate, two phones, location, menu
 *            (two categories), gallery (two images), open every day, offer valid today, promoted,
 *            two comments with ratings;
 *   ROMA     "Trattoria Roma", Centro, Italian, cheap, one phone, no location, menu, closed every day,
 *            one expired offer;
 *   FARO     "El Faro", Varadero, Seafood, expensive, no schedule row (open state unknown), promoted;
 *   CERRADO  "Café Cerrado", Centro, Cuban, cheap, out of service with no reason, no phone.
 * Campaigns: TIP_CAMPAIGN ("tip", one image for any language) and CALL_CAMPAIGN ("call", one image
 * per language); two tips; extras version_date, expire_date (a year ahead) and phone_number.
 */
package standin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class SampleDatabase {
    public static final int VERSION = 20240601;
    public static final String PHONE_NUMBER = "8888";

    public static final int HAVANA = 1, MATANZAS = 2;
    public static final int CENTRO = 1, VEDADO = 2, VARADERO = 3;
    public static final int CUBAN = 1, ITALIAN = 2, SEAFOOD = 3;
    public static final int CHEAP = 1, MODERATE = 2, EXPENSIVE = 3;
    public static final int ESQUINA = 1, ROMA = 2, FARO = 3, CERRADO = 4;
    public static final int TIP_CAMPAIGN = 1, CALL_CAMPAIGN = 2;

    /** Writes the sample database with version_date VERSION to file (replacing it). */
    public static File build(File file) {
        return build(file, VERSION);
    }

    /** Writes the sample database with the given version_date (yyyyMMdd) to file (replacing it). */
    public static File build(File file, int versionDate) {
        SQLiteDatabase db = create(file);
        try {
            db.beginTransaction();
            RestaurantSchema.create(db, true);
            fill(db, versionDate);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return file;
    }

    /** Writes an update file: table updates with one row per statement, numbered from 1. */
    public static File buildUpdate(File file, String... patches) {
        SQLiteDatabase db = create(file);
        try {
            db.execSQL(RestaurantSchema.UPDATES);
            for (int i = 0; i < patches.length; i++) {
                db.execSQL("INSERT INTO updates (number, patch) VALUES (?, ?)",
                        new Object[]{i + 1, patches[i].getBytes()});
            }
        } finally {
            db.close();
        }
        return file;
    }

    /** The patch statement that moves a database to another version_date. */
    public static String versionPatch(int versionDate) {
        return "UPDATE extras SET val = " + versionDate + " WHERE key = 'version_date'";
    }

    /**
     * Writes a comments database (forum, thread, rating, comment): the two comments on ESQUINA of
     * the sample database plus one on ROMA.
     */
    public static File buildComments(File file) {
        SQLiteDatabase db = create(file);
        try {
            for (String sql : RestaurantSchema.COMMENTS) db.execSQL(sql);
            fillComments(db);
            exec(db, "INSERT INTO thread VALUES (2, ?, 1, 'Trattoria Roma')", ROMA);
            exec(db, "INSERT INTO rating VALUES (3, 2, 2, 2)");
            exec(db, "INSERT INTO comment VALUES (3, 2, 3, 'Luis', ?, 'Pizza fría.')", day(-1) + " 13:00:00");
        } finally {
            db.close();
        }
        return file;
    }

    /** Today plus offset days as 'YYYY-MM-DD', as the offers, promotions and campaigns store dates. */
    public static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return String.format(Locale.US, "%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    private static SQLiteDatabase create(File file) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    private static void fill(SQLiteDatabase db, int versionDate) {
        String yearAhead = day(365).replace("-", "");
        exec(db, "INSERT INTO extras VALUES ('version_date', ?)", versionDate);
        exec(db, "INSERT INTO extras VALUES ('expire_date', ?)", Integer.parseInt(yearAhead));
        exec(db, "INSERT INTO extras VALUES ('phone_number', ?)", PHONE_NUMBER);

        exec(db, "INSERT INTO states VALUES (?, 'La Habana', 23.1136, -82.3666)", HAVANA);
        exec(db, "INSERT INTO states VALUES (?, 'Matanzas', 23.0411, -81.5775)", MATANZAS);
        exec(db, "INSERT INTO counties VALUES (?, 'Centro Habana', ?)", CENTRO, HAVANA);
        exec(db, "INSERT INTO counties VALUES (?, 'Vedado', ?)", VEDADO, HAVANA);
        exec(db, "INSERT INTO counties VALUES (?, 'Varadero', ?)", VARADERO, MATANZAS);
        exec(db, "INSERT INTO price_ranks VALUES (?, 'Económico', 'Cheap')", CHEAP);
        exec(db, "INSERT INTO price_ranks VALUES (?, 'Moderado', 'Moderate')", MODERATE);
        exec(db, "INSERT INTO price_ranks VALUES (?, 'Caro', 'Expensive')", EXPENSIVE);
        exec(db, "INSERT INTO cuisines VALUES (?, 'Cubana', 'Cuban')", CUBAN);
        exec(db, "INSERT INTO cuisines VALUES (?, 'Italiana', 'Italian')", ITALIAN);
        exec(db, "INSERT INTO cuisines VALUES (?, 'Mariscos', 'Seafood')", SEAFOOD);
        exec(db, "INSERT INTO service_types VALUES (1, 'Para llevar', 'Take away')");
        exec(db, "INSERT INTO service_types VALUES (2, 'Reservaciones', 'Reservations')");
        exec(db, "INSERT INTO payment_options VALUES (1, 'Efectivo', 'Cash')");
        exec(db, "INSERT INTO payment_options VALUES (2, 'Tarjeta', 'Card')");
        exec(db, "INSERT INTO place_options VALUES (1, 'Terraza', 'Terrace')");
        exec(db, "INSERT INTO place_options VALUES (2, 'Aire acondicionado', 'Air conditioning')");
        exec(db, "INSERT INTO restaurant_groups VALUES (1, 'Restaurante', 'Restaurant')");
        exec(db, "INSERT INTO restaurant_groups VALUES (2, 'Paladar', 'Private restaurant')");

        restaurant(db, ESQUINA, "La Esquina Azul", "Calle 23 No. 101.", "7 8301234, 7 8305678",
                "esquina@example.com, reservas@example.com", 0, VEDADO, MODERATE, 23.1392, -82.3830, 1, 1,
                "Lunes a domingo de 12:00 a 23:00.", "Monday to Sunday 12:00 to 23:00.",
                "Cocina cubana y mariscos frente al mar.", "Cuban food and seafood by the sea.", 2);
        restaurant(db, ROMA, "Trattoria Roma", "Calle Neptuno No. 55", "7 8623344", "roma@example.com", 0,
                CENTRO, CHEAP, null, null, 1, 0, "Martes a sábado de 18:00 a 22:00.",
                "Tuesday to Saturday 18:00 to 22:00.", "Pizzas al horno de leña.", "Wood-fired pizzas.", 1);
        restaurant(db, FARO, "El Faro", "Avenida Primera, Varadero", "45 667788", "faro@example.com", 0,
                VARADERO, EXPENSIVE, 23.1540, -81.2440, 0, 0, "Todos los días.", "Every day.",
                "Pescado del día.", "Catch of the day.", 1);
        restaurant(db, CERRADO, "Café Cerrado", "Calle San Lázaro No. 8", "", "cafe@example.com", 1,
                CENTRO, CHEAP, 23.1400, -82.3700, 0, 0, "", "", null, null, 1);
        exec(db, "INSERT INTO restaurants_cuisines VALUES (?, ?)", ESQUINA, CUBAN);
        exec(db, "INSERT INTO restaurants_cuisines VALUES (?, ?)", ESQUINA, SEAFOOD);
        exec(db, "INSERT INTO restaurants_cuisines VALUES (?, ?)", ROMA, ITALIAN);
        exec(db, "INSERT INTO restaurants_cuisines VALUES (?, ?)", FARO, SEAFOOD);
        exec(db, "INSERT INTO restaurants_cuisines VALUES (?, ?)", CERRADO, CUBAN);
        exec(db, "INSERT INTO restaurants_payment_types VALUES (?, 1)", ESQUINA);
        exec(db, "INSERT INTO restaurants_payment_types VALUES (?, 2)", ESQUINA);
        exec(db, "INSERT INTO restaurants_place_options VALUES (?, 1)", ESQUINA);
        exec(db, "INSERT INTO restaurants_service_types VALUES (?, 2)", ESQUINA);

        // Profile pictures: one colour per place.
        exec(db, "INSERT INTO restaurants_profiles VALUES (?, ?)", ESQUINA, png(0x1E88E5));
        exec(db, "INSERT INTO restaurants_profiles VALUES (?, ?)", ROMA, png(0xE53935));
        exec(db, "INSERT INTO restaurants_profiles VALUES (?, ?)", FARO, png(0x43A047));
        exec(db, "INSERT INTO gallery VALUES (?, 'Salón', 'Dining room', ?, 1)", ESQUINA, png(0xFDD835));
        exec(db, "INSERT INTO gallery VALUES (?, 'Terraza', 'Terrace', ?, 2)", ESQUINA, png(0x8E24AA));

        exec(db, "INSERT INTO menu VALUES (1, ?, 'Menú de la casa', 'House menu')", ESQUINA);
        exec(db, "INSERT INTO menu_entries VALUES (1, '4.50', 'Sopa de pescado', 'Fish soup', 'Entrantes', 'Starters')");
        exec(db, "INSERT INTO menu_entries VALUES (1, '3.00', 'Tostones', 'Fried plantains', 'Entrantes', 'Starters')");
        exec(db, "INSERT INTO menu_entries VALUES (1, '12.00', 'Langosta', 'Lobster', 'Platos fuertes', 'Main courses')");
        exec(db, "INSERT INTO menu VALUES (2, ?, 'Pizzas', 'Pizzas')", ROMA);
        exec(db, "INSERT INTO menu_entries VALUES (2, '6.00', 'Margarita', 'Margherita', 'Pizzas', 'Pizzas')");

        exec(db, "INSERT INTO restaurants_promoted VALUES (1, ?, ?, ?)", ESQUINA, day(30), png(0x00ACC1));
        exec(db, "INSERT INTO restaurants_promoted VALUES (2, ?, ?, ?)", FARO, day(30), png(0x6D4C41));
        exec(db, "INSERT INTO offers VALUES (1, ?, 'Mojitos 2x1', 'Mojitos 2 for 1', 'Toda la tarde', 'All afternoon',"
                + " 3.5, ?, ?)", ESQUINA, day(-7), day(30));
        exec(db, "INSERT INTO offers VALUES (2, ?, 'Pizza gratis', 'Free pizza', 'Terminó', 'Ended', 0, ?, ?)",
                ROMA, day(-30), day(-1));

        exec(db, "INSERT INTO app_campaigns VALUES (?, 'tip', 'Reserve con antelación', 'Book ahead', 1, ?)",
                TIP_CAMPAIGN, day(30));
        exec(db, "INSERT INTO app_campaigns VALUES (?, 'call', '78301234', '78301234', 2, ?)", CALL_CAMPAIGN, day(30));
        exec(db, "INSERT INTO app_campaign_images VALUES (1, ?, 'any', ?)", TIP_CAMPAIGN, png(0xFB8C00));
        exec(db, "INSERT INTO app_campaign_images VALUES (2, ?, '', ?)", CALL_CAMPAIGN, png(0x3949AB));
        exec(db, "INSERT INTO app_campaign_images VALUES (3, ?, '_en', ?)", CALL_CAMPAIGN, png(0x00897B));
        exec(db, "INSERT INTO tips VALUES ('Pida la especialidad de la casa.', 'Ask for the house special.')");
        exec(db, "INSERT INTO tips VALUES ('Lleve efectivo.', 'Bring cash.')");

        exec(db, "INSERT INTO horarios VALUES (?, 1, 1, 1, 1, 1, 1, 1)", ESQUINA);
        exec(db, "INSERT INTO horarios VALUES (?, 0, 0, 0, 0, 0, 0, 0)", ROMA);

        fillComments(db);
    }

    private static void fillComments(SQLiteDatabase db) {
        exec(db, "INSERT INTO forum VALUES (1, 'ixnovik')");
        exec(db, "INSERT INTO thread VALUES (1, ?, 1, 'La Esquina Azul')", ESQUINA);
        exec(db, "INSERT INTO rating VALUES (1, 5, 4, 5)");
        exec(db, "INSERT INTO rating VALUES (2, 3, 4, 4)");
        exec(db, "INSERT INTO comment VALUES (1, 1, 1, 'Ana', ?, 'Muy buena langosta.')", day(-2) + " 20:15:00");
        exec(db, "INSERT INTO comment VALUES (2, 1, 2, 'Pedro', ?, 'Algo lento.')", day(-10) + " 13:40:00");
    }

    private static void restaurant(SQLiteDatabase db, int id, String name, String address, String phone, String email,
                                   int oof, int county, int price, Double lat, Double lon, int hasMenu, int hasGallery,
                                   String horario, String horarioEn, String description, String descriptionEn,
                                   int group) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        v.put("search_name", name.toLowerCase(Locale.US).replace("é", "e"));
        v.put("address", address);
        v.put("phone", phone);
        v.put("email", email);
        v.put("oof", oof);
        v.put("county_id", county);
        v.put("price_rank_id", price);
        v.put("latitud", lat);
        v.put("longitud", lon);
        v.put("has_menu", hasMenu);
        v.put("has_gallery", hasGallery);
        v.put("horario", horario);
        v.put("horario_en", horarioEn);
        v.put("description", description);
        v.put("description_en", descriptionEn);
        v.put("rest_group_id", group);
        db.insertOrThrow("restaurants", null, v);
    }

    private static void exec(SQLiteDatabase db, String sql, Object... args) {
        db.execSQL(sql, args);
    }

    /** A small PNG of one solid colour (0xRRGGBB). */
    public static byte[] png(int rgb) {
        int size = 8;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private SampleDatabase() {
    }
}
