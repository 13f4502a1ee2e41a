/*
 * Fills a comment from one row of an SQLCipher cursor. Column indexes are looked up by name on the
 * first read and reused afterwards. The created text is normalised and parsed into createdDate.
 * Ratings are set only when all three score columns hold values.
 */
package com.ixnovik.app.comments;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixnovik.app.database.AppPreferences;

import net.sqlcipher.Cursor;

public class CursorComment extends Comment {

    private transient boolean columnsResolved;
    private transient int ownerColumn;
    private transient int createdColumn;
    private transient int contentColumn;
    private transient int foodColumn;
    private transient int serviceColumn;
    private transient int environmentColumn;
    private transient int idColumn;
    public Date createdDate;
    /**
     * Accepts a date, then any single whitespace or word character as the separator (such as 'T'),
     * then a time. Anything after the seconds, such as fractions or a zone, is ignored.
     */
    private Pattern datePattern = Pattern.compile("(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)(\\s|\\w)(\\d\\d):(\\d\\d):(\\d\\d).*");
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(AppPreferences.getLanguage()));

    private void resolveColumns(Cursor cursor) {
        ownerColumn = cursor.getColumnIndex("owner");
        createdColumn = cursor.getColumnIndex("created");
        contentColumn = cursor.getColumnIndex("content");
        foodColumn = cursor.getColumnIndex("food");
        serviceColumn = cursor.getColumnIndex("service");
        environmentColumn = cursor.getColumnIndex("environment");
        idColumn = cursor.getColumnIndex("_id");
        // Valid indexes are non-negative, so the bitwise OR is negative exactly when at least one
        // of these lookups returned -1.
        if ((ownerColumn | createdColumn | contentColumn | foodColumn | serviceColumn | environmentColumn) < 0) {
            throw new AssertionError("Comment table missing");
        }
        columnsResolved = true;
    }

    /**
     * Indexes are cached per instance, so an instance must only read cursors with the same column
     * layout.
     */
    public void readFromCursor(Cursor cursor) {
        if (!columnsResolved) {
            resolveColumns(cursor);
        }
        this.owner = cursor.getString(ownerColumn);
        this.commentId = cursor.getLong(idColumn);
        try {
            Matcher dateMatcher = datePattern.matcher(cursor.getString(createdColumn));
            if (dateMatcher.find()) {
                // Rebuilds the text from the captured groups without the separator or trailing
                // part, so '…T12:30:45.123Z' becomes '… 12:30:45' in the format's pattern. A
                // non-matching string or a parse failure leaves createdDate null.
                this.createdDate = dateFormat.parse(String.format("%s-%s-%s %s:%s:%s",
                        dateMatcher.group(1),
                        dateMatcher.group(2),
                        dateMatcher.group(3),
                        dateMatcher.group(5),
                        dateMatcher.group(6),
                        dateMatcher.group(7)));
            } else {
                this.createdDate = null;
            }
        } catch (ParseException e) {
            this.createdDate = null;
        }
        this.content = cursor.getString(contentColumn);
        // A null in any of the score columns leaves the whole rating null rather than partly
        // filled.
        if (!cursor.isNull(foodColumn) && !cursor.isNull(serviceColumn) && !cursor.isNull(environmentColumn)) {
            this.rating = new CommentRatings();
            this.rating.food = cursor.getInt(foodColumn);
            this.rating.service = cursor.getInt(serviceColumn);
            this.rating.environment = cursor.getInt(environmentColumn);
        } else {
            this.rating = null;
        }
    }
}
