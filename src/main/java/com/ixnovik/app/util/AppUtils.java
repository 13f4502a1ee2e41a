/*
 * Static helpers shared across the app: starting dial, SMS, share, email, call and browser
 * intents, asking for storage permission, formatting dates, ids and numbers, converting dp to
 * pixels and filling tagged views with localized strings. Most methods stand alone. shareImage
 * writes the bitmap through saveBitmapToFile before giving its FileProvider URI to a chooser,
 * openByType picks one of several intents from a type string, and showConfirmDialog parks a
 * background thread until a dialog posted to the UI thread is answered. The nested Consumer,
 * Producer and Holder types are reused by the other classes in this package for callbacks, lazy
 * loading and values written from lambdas.
 */
package com.ixnovik.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Shared formatter with exactly one decimal digit. US symbols keep the separator a dot
     * whatever the device locale, so 3.14 prints as "3.1".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.0",
            new DecimalFormatSymbols(Locale.US));
    /**
     * Display density, read on the first dpToPx call and kept afterwards. -1 marks it as not yet
     * read.
     */
    private static float cachedDensity = -1;

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so the user still has to place
     * the call.
     */
    public static void dial(Activity c, String phoneNumber) {
        // Only the part before an "al" or "ext" suffix is dialed
        String[] phoneNumberTokens = phoneNumber.split("al");
        // split keeps everything before the first match. A number without the suffix comes back
        // whole as token 0.
        phoneNumber = phoneNumberTokens[0];
        phoneNumberTokens = phoneNumber.split("ext");
        phoneNumber = phoneNumberTokens[0];

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        c.startActivity(callIntent);
    }

    /**
     * The message is addressed to the phone number from RestaurantDatabase. The intent is only
     * built here; tryOpenSms is the method that starts it.
     */
    public static Intent createSmsIntent(String message) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", RestaurantDatabase.getPhoneNumber());
        sendIntent.putExtra("exit_on_sent", true);
        sendIntent.putExtra("sms_body", message);

        return sendIntent;
    }

    public static void shareImage(Context c, Bitmap bitmap,
                                  String message, String subject) {
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(c,
                "com.ixnovik.app",
                saveBitmapToFile(bitmap));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/jpg");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick the target app, with a localized title.
        c.startActivity(Intent.createChooser(share,
                c.getString(R.string.profile_share_with)));
    }

    /**
     * Returns true only when write access is already granted. Otherwise it shows a rationale toast
     * if the platform says one is due, sends the permission request with code 12 and returns
     * false. The user's answer arrives later through the activity's onRequestPermissionsResult, so
     * the caller must retry from there.
     */
    public static boolean checkStoragePermission(Activity activity) {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(activity, R.string.home_permision_to_read,
                        Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            return false;
        } else
            return true;
    }

    // Blocks the calling thread until the user answers the dialog shown through showOnUi.
    public static boolean showConfirmDialog(Context context, final int titleId,
                                            final int messageId, final int okMessageId,
                                            final int cancelMessageId, final Consumer<Runnable> showOnUi) {
        // This method must not run on the UI thread: it waits for a button click or dismissal
        // that the UI thread itself has to deliver.
        final Object waitObject = new Object();
        // A Holder is used because the click lambdas can only capture effectively final locals.
        // Starting at false means any path that never reaches OK counts as cancel.
        final Holder<Boolean> response = new Holder<Boolean>();
        response.value = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(okMessageId,
                        (d, v) -> {
                            synchronized (waitObject) {
                                response.value = true;
                                waitObject.notify();
                            }
                        })
                .setNegativeButton(cancelMessageId, (d, v) -> {
                    synchronized (waitObject) {
                        response.value = false;
                        waitObject.notify();
                    }
                })
                // Back or a tap outside dismisses the dialog without a button: the answer stays
                // false, as a cancel.
                .setOnDismissListener(d -> {
                    // A button click also dismisses the dialog, so this notify can follow one that
                    // already woke the waiter; with no thread waiting it has no effect.
                    synchronized (waitObject) {
                        waitObject.notify();
                    }
                });
        try {
            // The dialog is posted while this thread holds the lock, and every listener needs the
            // same lock to notify. So no answer can be delivered before wait() releases the lock,
            // and an early click can't be lost.
            synchronized (waitObject) {
                showOnUi.accept(() -> builder.show());
                waitObject.wait();
            }
        } catch (InterruptedException e) {
            // ignore
        }
        // If the thread is interrupted, the answer reached so far is returned, which is false
        // unless OK was already pressed.
        return Boolean.TRUE.equals(response.value);
    }

    /**
     * Same as showConfirmDialog with the app's OK and No strings on the buttons. It must also be
     * called off the UI thread.
     */
    public static boolean showOkCancelDialog(Context context, int title,
                                             int message, Consumer<Runnable> showOnUi) {
        return showConfirmDialog(context, title, message, R.string.ask_to_user_ok,
                R.string.ask_to_user_no, showOnUi);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to one fixed file in the public Pictures directory,
     * so each share overwrites the previous image. On a write error the stack trace is printed and
     * the File is still returned.
     */
    private static File saveBitmapToFile(Bitmap bitmap) {

        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
                + "/AlamesaShare.jpg";
        File file = new File(filePath);

        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Encodes the day as a yyyyMMdd number, so a later day always gives a larger value. Null means
     * the current date.
     */
    public static long formatDateAsInt(Date d) {
        if (d == null)
            d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String strDate = sdf.format(d);

        return Long.parseLong(strDate);
    }

    /**
     * Scales by the density of the first context seen and rounds to the nearest pixel. At density
     * 2.0, 10 dp gives 20 + 0.5 = 20.5, cast to 20. At 1.5, 3 dp gives 4.5 + 0.5 = 5.0, which is
     * 5.
     */
    public static int dpToPx(int dp, Context ctx) {
        if (cachedDensity < 0) {
            cachedDensity = ctx.getResources().getDisplayMetrics().density;
        }

        return (int) ((cachedDensity * dp) + 0.5f);
    }

    /**
     * Opens the main screen of an email app. It does nothing below API 15, where
     * makeMainSelectorActivity is missing, and nothing when starting the activity throws, for
     * example when no email app is installed.
     */
    public static void openEmailApp(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }
        try {
            context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                    Intent.CATEGORY_APP_EMAIL));
        } catch (Exception e) {
        }
    }

    /**
     * Joins the ids with dashes after a fixed prefix and the number 1. For example, [3, 7, 12]
     * gives "Para AlaMesa: &&1&3-7-12", and an empty list gives the prefix ending in "&".
     */
    public static String formatIdList(ArrayList<Integer> selIds) {
        String ids = "";
        for (int i = 0; i < selIds.size(); i++) {
            ids = ids + String.valueOf(selIds.get(i));
            if (i < selIds.size() - 1) {
                ids = ids + "-";
            }
        }
        return String.format(Locale.US, "Para AlaMesa: &&%d&%s", 1, ids);

    }

    /**
     * Returns true when the lowercased name holds any listed accented vowel, ñ, apostrophe or
     * backtick. The loop stops at the first match, and an empty name returns false.
     */
    public static boolean containsAccent(String name) {
        if (name.length() > 0) {
            name = name.toLowerCase();
            String[] accents = new String[]{"á", "é", "í", "ó", "ú", "ñ", "'",
                    "`", "ä", "ë", "ï", "ö", "ü"};
            boolean foundAccent = false;
            for (int i = 0; i < accents.length; i++) {
                foundAccent = name.indexOf(accents[i]) > -1;
                if (foundAccent) {
                    break;
                }
            }
            if (foundAccent) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns "" when the saved language is exactly "es" and "_en" for any other value.
     */
    public static String languageSuffix() {
        String language = AppPreferences.getLanguage();
        return language.equals("es") ? "" : "_en";
    }

    /**
     * Acts on a link of the given kind. "tip" broadcasts the parameter as "body" under the
     * caller's action through LocalBroadcastManager, inside this process only. "call", "email" and
     * "url" start a chooser, with NEW_TASK added so a non-activity Context can start them. Any
     * other type does nothing.
     */
    public static void openByType(Context context, Resources res, String type, String parameter, String action) {
        switch (type) {
            case "tip":
                Intent showHelp = new Intent(action);
                showHelp.putExtra("body", parameter);
                LocalBroadcastManager.getInstance(context).sendBroadcast(showHelp);
                break;
            case "call":
                // Unlike the dialer intent in dial, ACTION_CALL places the call directly and needs
                // the CALL_PHONE permission.
                Intent callAddress = new Intent(android.content.Intent.ACTION_CALL);
                // A bare number such as "123" becomes "tel:123". A parameter that already starts
                // with "tel:" is kept, so the prefix is not doubled.
                callAddress.setData(Uri
                        .parse(parameter.startsWith("tel:") ?
                                parameter
                                : "tel:" + parameter));
                callAddress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(callAddress,
                        res.getString(R.string.call_intent_title)));
                break;
            case "email":
                // Uri.fromParts builds the mailto URI and encodes the address as the
                // scheme-specific part.
                Intent sendEmail = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", parameter, null));

                sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        res.getString(R.string.email_subject));
                sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(Intent.createChooser(sendEmail,
                        res.getString(R.string.moreinformation_mail_intent_title)));
                break;
            case "url":
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        parameter.startsWith("http://")
                                || parameter
                                .startsWith("https://") ? parameter
                                : "http://" + parameter));
                browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(Intent.createChooser(browse,
                        res.getString(R.string.url_intent_title)));
                break;
        }

    }

    /**
     * Runs r only when the device API level is strictly greater than version, so it is skipped on
     * exactly that level.
     */
    public static void runIfSdkAbove(int version, Runnable r) {
        if (Build.VERSION.SDK_INT > version)
            r.run();
    }

    /**
     * Returns false instead of throwing when the SMS intent can't be started, for example with
     * ActivityNotFoundException when no app handles it.
     */
    public static boolean tryOpenSms(Context context, String message) {
        try {
            context.startActivity(createSmsIntent(message));
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Keeps the RGB of color and sets its alpha to the given fraction of 255, truncated. For
     * example, 0.5 gives 127.
     */
    public static int withAlpha(float alpha, int color) {
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Starts the recursive walk, looking up resource names in the application's own package.
     */
    public static void localizeViews(View view, Context context) {
        localizeView(view, context.getResources(), context.getApplicationContext()
                .getPackageName());
    }

    // Views carry the name of a string resource in their tag
    private static void localizeView(View view, Resources res, String prefix) {
        if (view == null)
            return;
        // EditText is tested first because it is also a TextView. It receives the string as a
        // hint, not as text.
        if (view instanceof EditText && view.getTag() != null && view.getTag() instanceof String) {
            EditText et = (EditText) view;
            et.setHint(res.getString(res.getIdentifier(view.getTag().toString(), "string",
                    prefix)));
        } else if (view instanceof TextView && view.getTag() != null && view.getTag() instanceof String) {
            TextView tv = (TextView) view;
            // If the tag names no string, getIdentifier returns 0, the lookup throws, and the
            // exception is ignored, so the text stays unchanged.
            try {
                tv.setText(res.getString(res.getIdentifier(view.getTag().toString(), "string",
                        prefix)));
            } catch (Exception e) {
            }
        } else if (view instanceof ViewGroup) {
            // Only groups are walked into. A tagged text view ends the walk on its branch.
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                localizeView(vg.getChildAt(i), res, prefix);
            }
        }
    }


    public interface Mapper<T, F> {
        F apply(T t);
    }

    /**
     * Loader with no arguments. ExpiringCache calls it to refill its value.
     */
    public interface Producer<F> {
        F run();
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    /**
     * Mutable box that lets a lambda store a result in an effectively final local, as
     * showConfirmDialog and UserAccountPicker do.
     */
    public static class Holder<T> {
        public T value;
    }

}
