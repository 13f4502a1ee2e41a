/*
 * Checks the star rating view through Robolectric. Each test builds a StarDisplay inside a real
 * activity, idles the main looper so the row is laid out, then reads the star images or taps a
 * star. One test uses an interactive row with a half rating. The other uses a display-only row
 * built without attributes.
 */
package com.ixnovik.app.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovik.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StarDisplayTest {

    /**
     * Reads the resource id that Robolectric records for the drawable on the given child of the
     * row. The test compares images by source resource rather than by pixels, so the full, half
     * and empty stars are told apart by their drawable ids.
     */
    private static int starImage(ViewGroup row, int star) {
        return shadowOf(((ImageView) row.getChildAt(star)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsFullHalfAndEmptyStarsAndAnswersATapWithItsNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A rating of 3.5 should draw stars one to three full, star four half and star five empty.
        // Only stars three to five are checked, since they are where the change happens.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sd_rating, "3.5")
                .addAttribute(R.attr.sd_active, "true")
                .addAttribute(R.attr.sd_interiorClickable, "true")
                .build();
        StarDisplay display = new StarDisplay(activity, attrs);
        activity.setContentView(display);
        List<Integer> picked = new ArrayList<>();
        display.setRatingListener(picked::add);
        // The listener is set and the looper is idled before the row is read, so any posted layout
        // or binding has run.
        shadowOf(Looper.getMainLooper()).idle();

        // the bound row: the label, then stars one to five
        ViewGroup row = (ViewGroup) display.getChildAt(0);
        assertEquals("3.5", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.ic_star_black_24dp, starImage(row, 3));
        assertEquals(R.drawable.ic_star_half_black_24dp, starImage(row, 4));
        assertEquals(R.drawable.ic_star_border_black_24dp, starImage(row, 5));

        // Child four is the fourth star, because child zero is the label.
        row.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The listener receives the whole star number that was tapped, not the old 3.5. The stored
        // rating and the images follow it: star four turns full and star five stays empty.
        assertEquals(List.of(4), picked);
        assertEquals(4f, display.getRating(), 0f);
        assertEquals(R.drawable.ic_star_black_24dp, starImage(row, 4));
        assertEquals(R.drawable.ic_star_border_black_24dp, starImage(row, 5));
    }

    @Test
    public void aDisplayOnlyRowKeepsItsRatingWhenTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with an empty attribute set, so neither sd_active nor sd_interiorClickable is set.
        // The rating comes only from setRating.
        StarDisplay display = new StarDisplay(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(display);
        display.setRating(2f);
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) display.getChildAt(0)).getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping the fifth star on this row must leave the rating at 2.
        assertEquals(2f, display.getRating(), 0f);
    }
}
