/*
 * Binds a UserView twice and checks what its child views show each time. The first binding has
 * unsent comments and a caption; the second has neither, which tests that state from the first
 * binding is undone.
 */
package com.ixnovik.app.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixnovik.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserViewTest {

    @Test
    public void showsTheLetterAvatarNameAndUnsentCountThenRestoresTheName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set is passed, so the view depends only on its own layout defaults.
        UserView view = new UserView(activity, null);
        TextView name = view.findViewById(R.id.comments_user_name);
        // The default name colour is captured before any binding, so it can later prove the colour
        // was changed and then restored.
        int plainColor = name.getCurrentTextColor();

        // The leading space in the name is kept in the formatted label but is skipped for the
        // avatar letter, which comes out as "A". With a null third argument, the generated letter
        // avatar is the one made visible.
        view.updateViews(" Ana", "hace 2 días", null, 3);

        assertEquals(View.VISIBLE, view.findViewById(R.id.comments_avatar_generated).getVisibility());
        assertEquals("A", ((TextView) view.findViewById(R.id.comments_avatar_generated_text)).getText().toString());
        assertEquals(activity.getString(R.string.settings_user_comments_unsent, " Ana", 3, "s"), name.getText().toString());
        // A positive unsent count both swaps the text for the formatted string, here with count 3
        // and the plural suffix "s", and recolours the name.
        assertNotEquals(plainColor, name.getCurrentTextColor());
        assertEquals("hace 2 días", ((TextView) view.findViewById(R.id.comments_date)).getText().toString());

        // rebound without unsent comments or caption: plain name in its own colour, caption hidden
        view.updateViews("Ana", "", null, 0);

        assertEquals("Ana", name.getText().toString());
        assertEquals(plainColor, name.getCurrentTextColor());
        // An empty caption hides the date as INVISIBLE rather than GONE, so it still takes its
        // space in the layout.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.comments_date).getVisibility());
    }
}
