package com.ixnovik.app;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.update.NetworkUpdateReceiver;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.time.Duration;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SampleDatabase;

/** The Application's start (J1) and the crash report dialog it sets up (J24). */
@RunWith(RobolectricTestRunner.class)
public class AlaMesaApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStartSetsUpTheFontTheImagesTheUpdateCheckAndParse() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // assertSame needs TypefaceUtils.load to give back the same Typeface object it gave the
        // view, so a match shows the view got this font file.
        assertSame(TypefaceUtils.load(app.getAssets(), "fonts/Roboto-Light.ttf"),
                ((TextView) splash.findViewById(R.id.splash_text_help)).getTypeface());

        // Picasso reads alm:// images from the restaurant database
        openSampleDatabase();
        ImageView banner = new ImageView(app);
        Picasso.get().load("alm://campaign/" + SampleDatabase.TIP_CAMPAIGN).into(banner);
        // Picasso hands results over in batches 200 ms apart: the clock must move
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return banner.getDrawable() != null;
        });

        // Only a receiver the app registered for this action, and of this class, passes.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("check_update_broadcast")).stream()
                .anyMatch(r -> r instanceof NetworkUpdateReceiver));

        // Parse talks to the server of the parse_server setting: the stand-in answers
        AppStart host = new AppStart();
        host.serve();
        try {
            ParseUser.logIn("nobody", "secret");
            fail("an unknown user logged in");
        } catch (ParseException e) {
            // OBJECT_NOT_FOUND is Parse's answer for unknown credentials, so the request reached a
            // server that checked them.
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        } finally {
            // In finally, so the server stops even when an assertion fails.
            host.server.stop();
        }
    }

    @Test
    public void aCrashShowsTheReportDialog() {
        assertTrue(ACRA.INSTANCE.isInitialised());

        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"));

        Intent[] dialog = new Intent[1];
        // A one-slot array keeps the intent, since the lambda cannot assign a local variable.
        waitFor(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CrashReportDialog.class.getName(), dialog[0].getComponent().getClassName());
    }
}
