/*
 * Reads one comment row from a MatrixCursor into CursorComment. Its average rating is the mean of
 * the three scores, (5 + 4 + 3) / 3 = 4. A cursor without the environment column is refused with
 * an AssertionError that says "Comment table missing".
 */
package com.ixnovik.app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import net.sqlcipher.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A restaurant comment row as the comments list reads it, and a comment table it can't read. */
@RunWith(RobolectricTestRunner.class)
public class CursorCommentTest {

    @Test
    public void rowIsReadAndATableWithoutAScoreColumnIsRefused() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "owner", "created", "content", "food", "service", "environment"});
        rows.addRow(new Object[]{7, "Ana", "2024-06-01T20:15:00.000Z", "Muy buena.", 5, 4, 3});
        rows.moveToFirst();
        CursorComment comment = new CursorComment();
        // The cursor is already moved to its first row; readFromCursor reads from its current
        // position.
        comment.readFromCursor(rows);
        assertEquals(7, comment.commentId);
        // Only checks that the created text was parsed into a date, not which date.
        assertNotNull(comment.createdDate);
        assertEquals(4f, comment.getAverageRating(), 0.001f);

        MatrixCursor withoutEnvironment = new MatrixCursor(new String[]{"_id", "owner", "created", "content", "food", "service"});
        withoutEnvironment.addRow(new Object[]{7, "Ana", "2024-06-01 20:15:00", "Muy buena.", 5, 4});
        withoutEnvironment.moveToFirst();
        // The environment score is missing, so reading stops with an AssertionError instead of
        // giving a partial comment.
        AssertionError refused = assertThrows(AssertionError.class, () -> new CursorComment().readFromCursor(withoutEnvironment));
        assertEquals("Comment table missing", refused.getMessage());
    }
}
