/*
 * Checks the notification setup screen that sends the chosen states by SMS, opened from the
 * settings in Configuration mode and from the first-run question. open builds the screen and waits
 * until the sample database's two states are laid out as rows; configuration builds the settings
 * intent, passing the setup type as the enum's name and RESULT_CANCELED as the result code extra.
 * Picking a state shows the finalize button, finalize starts the SMS app for result, and the SMS
 * result finishes the screen with the chosen state IDs stored in AppPreferences. The first-run
 * test follows the question screen's result through to its starting of home.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import standin.SampleDatabase;

/** The notifications set up by SMS (J20), from the settings and from the first-run question. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSetupActivityTest {

    private static NotificationSetupActivity open(Intent intent) {
        NotificationSetupActivity setup = Robolectric.buildActivity(NotificationSetupActivity.class, intent).setup().get();
        RecyclerView states = setup.findViewById(R.id.notif_states_recycler_view);
        // Two children means both states are bound, so rows can be clicked by position.
        waitFor(() -> states.getChildCount() == 2);
        return setup;
    }

    private static Intent configuration() {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationSetupActivity.class)
                .putExtra("resultCode", Activity.RESULT_CANCELED)
                .putExtra("type", NotificationSetupActivity.SetupType.Configuration.toString());
    }

    @Test
    public void theChosenStatesGoBySmsAndAreKeptForNextTime() {
        openSampleDatabase();
        NotificationSetupActivity setup = open(configuration());
        View finalize = setup.findViewById(R.id.notif_setup_finalize_button);
        // With nothing chosen the finalize button stays hidden.
        assertEquals(View.GONE, finalize.getVisibility());

        // the states come by name: La Habana, Matanzas
        RecyclerView states = setup.findViewById(R.id.notif_states_recycler_view);
        // Row 1 is Matanzas, so clicking it chooses only that state.
        states.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, finalize.getVisibility());
        finalize.performClick();

        Intent sms = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(SampleDatabase.PHONE_NUMBER, sms.getStringExtra("address"));
        // With Matanzas alone, the body is the fixed prefix followed by its ID.
        assertEquals("Para AlaMesa: &&1&" + SampleDatabase.MATANZAS, sms.getStringExtra("sms_body"));
        // The screen sets RESULT_OK as soon as the SMS is started, before the SMS result comes
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        shadowOf(setup).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());

        assertEquals(Arrays.asList(SampleDatabase.MATANZAS), AppPreferences.getNotificationStates());
        // A fresh screen starts with the stored states already selected in its adapter.
        assertEquals(new HashSet<>(Arrays.asList(SampleDatabase.MATANZAS)), open(configuration()).adapter.selectedIds);
    }

    @Test
    public void closingTheFirstRunSetupLeadsHomeOnce() {
        openSampleDatabase();
        SplashQuestionActivity question = Robolectric.buildActivity(SplashQuestionActivity.class).setup().get();
        question.findViewById(R.id.splash_question_positive_button).performClick();
        // The question's positive button starts the setup for result, and that same intent opens
        // the setup here.
        Intent intent = shadowOf(question).getNextStartedActivityForResult().intent;
        NotificationSetupActivity setup = open(intent);

        // back does not leave the first-run setup, its close button does
        setup.onBackPressed();
        assertFalse(setup.isFinishing());
        setup.findViewById(R.id.notification_setup_close_button).performClick();
        assertTrue(setup.isFinishing());
        // The setup's result code is handed back to the question screen as its activity result
        // would be.
        shadowOf(question).receiveResult(intent, shadowOf(setup).getResultCode(), null);

        int homes = 0;
        // Every started activity is drained so that a second start of home would be counted too.
        for (Intent started; (started = shadowOf(question).getNextStartedActivity()) != null; )
            if (HomeActivity.class.getName().equals(started.getComponent().getClassName())) homes++;
        assertEquals(1, homes);
        // Closing the first-run setup leaves notifications turned off.
        assertFalse(AppPreferences.isNotifications());
        assertTrue(question.isFinishing());
    }
}
