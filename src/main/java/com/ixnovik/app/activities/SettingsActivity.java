/*
 * Runs the app's settings screen: it binds the layout's views through an inner holder, wires each
 * button and switch to a handler, and mirrors stored preferences (notifications, out-of-service,
 * tracking, language, database path and version) into the UI. As an UpdateSession it lends its
 * progress views to the update flow, which switches the screen between the version card and the
 * progress card through bindViews and unbindViews. A database file can be picked, checked against
 * the loaded version and loaded, or shared through a FileProvider. A content observer tied to the
 * shown account reports comment sync results, a local "lang_changed" broadcast re-localizes the
 * visible texts, and both are released in onDestroy. The notifications switch uses its tag to tell
 * changes made in code from user taps.
 */
package com.ixnovik.app.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.comments.CommentsSyncAdapter;
import com.ixnovik.app.custom.FileChooserDialog;
import com.ixnovik.app.custom.UserView;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.update.PathChangeObserver;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.UserAccountPicker;
import com.ixnovik.app.utils.updater.UpdateActivityTracker;
import com.ixnovik.app.utils.updater.UpdateNotifications;
import com.ixnovik.app.utils.updater.UpdateSession;
import com.ixnovik.app.utils.updater.UpdateViews;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

/**
 * Implements UpdateSession so that an update started from here, or one already running, can show
 * its progress inside this screen's updating card.
 */
public class SettingsActivity extends AlamesaActivity implements UpdateSession
{
    /**
     * Watches the shown account's user path; bindUserObserver replaces it on each account change
     * and onDestroy unregisters it.
     */
    PathChangeObserver contentObserver;
    /**
     * Built in onCreate right after setupLayout, and every handler reads its views through it.
     */
    SettingsViews views;

    /**
     * Holds every view the handlers touch. As an inner class, its constructor calls the activity's
     * findViewById, so it must be built only after the content view is set.
     */
    public class SettingsViews
    {
        TextView databaseText;
        View rateButton, websiteExButton, websiteNatButton, facebookButton, instagramButton,
                telegramButton, messengerButton, privacyButton;
        public View emailButton;
        TextView versionText, updateMessage;
        CardView versionCard, updatingCard;
        ImageView updateCheck;
        View updateNotifLayout;
        SwitchMaterial notificationsSwitch;
        Button updateNotifButton, resendNotifButton, changeDbButton, shareDbButton, updateButton;
        /**
         * Handed out through getViews, so the update flow fills this screen's title text, progress
         * bar, percent text and cancel button.
         */
        UpdateViews updateViews = new UpdateViews();
        public UserView userView;

        SettingsViews()
        {
            updateViews.titleText = findViewById(R.id.settings_updating_progress_message);
            updateViews.progressBar = findViewById(R.id.settings_progress_download);
            updateViews.percentText = findViewById(R.id.settings_progress_text);
            updateViews.cancelButton = findViewById(R.id.settings_cancell_update_button);
            versionCard = findViewById(R.id.settings_version_card);
            updatingCard = findViewById(R.id.settings_updating_card);
            versionText = findViewById(R.id.settings_version_textview);
            updateMessage = findViewById(R.id.settings_update_message);
            updateButton = findViewById(R.id.settings_update_button);
            updateCheck = findViewById(R.id.settings_update_check);
            databaseText = findViewById(R.id.settings_database_textview);
            rateButton = findViewById(R.id.settings_rate_button);
            emailButton = findViewById(R.id.settings_email_button);

            websiteExButton = findViewById(R.id.settings_website_button_ex);
            websiteNatButton = findViewById(R.id.settings_website_button_nat);
            facebookButton = findViewById(R.id.settings_facebook_button);
            telegramButton = findViewById(R.id.settings_telegram_button);
            messengerButton = findViewById(R.id.settings_messenger_button);
            instagramButton = findViewById(R.id.settings_instagram_button);
            privacyButton = findViewById(R.id.settings_privacy_policy);
            updateNotifLayout = findViewById(R.id.settings_update_notif_layout);
            updateNotifButton = findViewById(R.id.settings_update_notif_button);
            resendNotifButton = findViewById(R.id.settings_resend_notif_button);
            changeDbButton = findViewById(R.id.settings_change_db_button);
            shareDbButton = findViewById(R.id.settings_share_db_button);
            notificationsSwitch = findViewById(R.id.settings_notifications_switch);
            userView = findViewById(R.id.settings_user);
        }
    }

    /**
     * Re-localizing the layout does not cover texts set from code, so this receiver sets the
     * toolbar title, database version, update status and account view again.
     */
    BroadcastReceiver languageChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.localizeViews(findViewById(android.R.id.content), context);
            toolbar.title.setText(R.string.app_settings_toolbar_title);
            showDatabaseVersion();
            showUpdateStatus(AppPreferences.isDbUpdateNeeded());

            // onAccountChanged is passed here, while onCreate passes onUserLoaded; both run the
            // same code, so the observer is rebound for the account shown.
            UserAccountPicker.setupAccountView(SettingsActivity.this, views.userView, SettingsActivity.this::onAccountChanged,
                    SettingsActivity.this::setUserCardVisible);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Analytics is created only if the base class has not set it yet; the rate and email
        // handlers still check for null before logging.
        if(analytics == null) analytics = FirebaseAnalytics.getInstance(this);
        // Must run before SettingsViews is built, because the holder looks up its views in the
        // layout set here.
        setupLayout(true, false, R.layout.settings_activity, 3);
        views = new SettingsViews();
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        toolbar.hideAllButtons();
        toolbar.showView(toolbar.drawerNavIcon);

        toolbar.title.setText(R.string.app_settings_toolbar_title);
        toolbar.showView(toolbar.title);

        views.rateButton.setOnClickListener(this::onRateClick);
        views.emailButton.setOnClickListener(this::onEmailClick);

        views.websiteExButton.setOnClickListener(this::onWebsiteExClick);
        views.websiteNatButton.setOnClickListener(this::onWebsiteNatClick);
        views.facebookButton.setOnClickListener(this::onFacebookClick);
        views.instagramButton.setOnClickListener(this::onInstagramClick);
        views.telegramButton.setOnClickListener(this::onTelegramClick);
        views.messengerButton.setOnClickListener(this::onMessengerClick);
        views.privacyButton.setOnClickListener(this::onPrivacyPolicyClick);
        views.updateButton.setOnClickListener(this::onUpdateClick);
        views.updateViews.cancelButton.setOnClickListener(this::onCancelUpdateClick);

        // The saved state is applied before the listener is attached, so this first setChecked
        // opens neither the setup screen nor the disable dialog.
        views.notificationsSwitch.setChecked(AppPreferences.isNotifications());
        findViewById(R.id.settings_notifications_card).setOnClickListener(this::onNotificationsCardClick);
        views.notificationsSwitch.setOnCheckedChangeListener(this::onNotificationsToggled);
        // The notification configuration row shows only while notifications are on;
        // setNotificationsChecked keeps it in step later.
        views.updateNotifLayout.setVisibility(AppPreferences.isNotifications() ? View.VISIBLE : View.GONE);
        views.updateNotifButton.setOnClickListener(this::onConfigureClick);
        views.resendNotifButton.setOnClickListener(this::onResendNotifClick);

        // The whole notifications card is hidden unless the preference reports a Cuban SIM; its
        // listeners are still attached.
        if(!AppPreferences.isCubanSim())
            findViewById(R.id.settings_notifications_card).setVisibility(View.GONE);

        // A tap on the card toggles the switch and the switch listener writes the preference, so
        // both paths store the value the same way.
        SwitchMaterial oosSwitch = findViewById(R.id.settings_oos_switch);
        oosSwitch.setChecked(AppPreferences.isOutOfService());
        findViewById(R.id.settings_oos_card).setOnClickListener(v -> oosSwitch.toggle());
        oosSwitch.setOnCheckedChangeListener((buttonView, checked) -> AppPreferences.setOutOfService(checked));

        SwitchMaterial trackingSwitch = findViewById(R.id.settings_tracking_switch);
        trackingSwitch.setChecked(AppPreferences.isTracking());
        findViewById(R.id.settings_tracking_card).setOnClickListener(v -> trackingSwitch.toggle());
        trackingSwitch.setOnCheckedChangeListener((buttonView, checked) -> AppPreferences.setTracking(checked));

        ViewGroup spanishButton = findViewById(R.id.settings_spanish_button);
        ViewGroup englishButton = findViewById(R.id.settings_english_button);
        // Any stored language other than "es" selects English; each button's tag then records
        // whether it is the selected one.
        boolean spanishSelected = AppPreferences.getLanguage().equals("es");

        styleLanguageButton(spanishButton, spanishSelected);
        styleLanguageButton(englishButton, !spanishSelected);

        // Each handler receives the tapped button first and the other one second, so it can
        // highlight one and dim the other.
        spanishButton.setOnClickListener(v -> onSpanishClick(spanishButton, englishButton, v));
        englishButton.setOnClickListener(v -> onEnglishClick(englishButton, spanishButton, v));

        views.changeDbButton.setOnClickListener(this::onChangeDbClick);
        views.shareDbButton.setOnClickListener(this::onShareDbClick);

        showDbPath();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(languageChangedReceiver, new IntentFilter("lang_changed"));

        // A caller can open this screen with the FORCE_UPDATE extra to start an update check at
        // once; without the extra it defaults to false.
        if(getIntent().getBooleanExtra("FORCE_UPDATE", false))
        {
            checkForUpdates();
        }

        View websiteExButton = findViewById(R.id.settings_website_button_ex);
        View websiteNatButton = findViewById(R.id.settings_website_button_nat);
        ViewTreeObserver vto = websiteNatButton.getViewTreeObserver();

        // Moves the second website button below the first one when it needs more height
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The listener removes itself on the first pre-draw pass, so the height check runs
                // once, after both buttons were measured side by side.
                websiteNatButton.getViewTreeObserver().removeOnPreDrawListener(this);

                // Example: if the first button measures 48 px high and the second 96 px because
                // its text wrapped, the second is moved below the first and pinned to the parent's
                // left edge.
                if(websiteExButton.getHeight() < websiteNatButton.getHeight())
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) websiteNatButton.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, R.id.settings_website_button_ex);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    websiteNatButton.setLayoutParams(params);
                }

                // Returning true lets this frame draw; the new layout params cause another layout
                // pass.
                return true;
            }
        });

        // Starts in the idle update layout; an update session that binds to this screen switches
        // it to the progress card through bindViews.
        refreshUpdateState();
        UserAccountPicker.setupAccountView(this, views.userView, this::onUserLoaded, this::setUserCardVisible);
    }

    @Override
    public UpdateViews getViews() {
        // The update flow writes progress into these views, which belong to this screen.
        return views.updateViews;
    }

    @Override
    public void bindViews() {
        // Called when an update attaches to this screen; shows progress and locks the database
        // buttons while it runs.
        showUpdateProgress();
    }

    @Override
    public void unbindViews() {
        // Called when the update detaches; restores the version card and re-enables the database
        // buttons, reading the stored update flag again.
        refreshUpdateState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 14 is the one openNotificationSetup uses: RESULT_OK turns the switch on, and any
        // other result, a back press included, turns it off without opening the disable dialog.
        if(requestCode == 14)
        {
            setNotificationsChecked(resultCode == RESULT_OK);
        }

        // Every result is also offered to the account picker, which checks the request code
        // itself.
        UserAccountPicker.onAccountChooserResult(this, views.userView, requestCode, resultCode, data,
                this::onAccountChanged);
    }

    private void showDbPath() {
        ((TextView)findViewById(R.id.settings_db_path_textview)).setText(AppPreferences.getDbPath());
    }

    private void openUrl(String url) {
        // Opens the URL in whichever app handles ACTION_VIEW for its scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void checkForUpdates() {
        // Runs an update with the database update URL list and this activity's update manager; the
        // boolean flags are passed as they stand.
        UpdateActivityTracker.startUpdate(this, false, true, false, R.array.alamesa_update_url, updateManager, null, null);
    }

    private void onChangeDbClick(View v)
    {
        // Browses from the external storage root and lists files ending in ".db"; if the dialog
        // reports it is not valid, a toast is shown instead.
        File extDir = Environment.getExternalStorageDirectory();
        FileChooserDialog dlg = new FileChooserDialog(this, extDir, ".db");

        if(dlg.valid)
        {
            dlg.setDismissLabel(getString(R.string.file_dialog_dismiss));
            dlg.addFileListener((file) -> loadDatabaseFile(this, file));
            dlg.show();
        }

        else Toast.makeText(this, R.string.read_fs_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Inspects the chosen file before loading anything and compares its version date with the
     * loaded one. Invalid files and equal versions only get a toast, an older file asks for
     * confirmation, and a newer one loads at once. For example, with 120 loaded, a file reporting
     * 115 opens the dialog and one reporting 130 loads directly.
     */
    private void loadDatabaseFile(Activity activity, File file)
    {
        String path = file.toString();
        RestaurantDatabase.OpenResult result = RestaurantDatabase.inspectDatabase(getBaseContext(), path, true);
        int actualVersion = RestaurantDatabase.currentVersionDate();

        if(!result.ok)
        {
            Toast.makeText(activity, R.string.not_valid_database, Toast.LENGTH_LONG).show();
        }

        else if(result.version == actualVersion)
        {
            Toast.makeText(activity, R.string.database_already_loaded, Toast.LENGTH_LONG).show();
        }

        else if(result.version < actualVersion)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.load_old_database_message));

            builder.setPositiveButton(getString(R.string.load_old_database_positive), (dialog, which) ->
                    onOldDatabaseConfirmed(result, dialog, which));

            // The negative button has no listener, so dismissing the dialog leaves the current
            // database in place.
            builder.setNegativeButton(getString(R.string.load_old_database_dismiss), null);
            builder.show();
        }

        else loadDatabase(result.path);
    }

    private void loadDatabase(String path)
    {
        // After the file is opened and verified, everything that depends on the database is
        // refreshed; the progress notification is cleared only when no update is still needed.
        RestaurantDatabase.openAndVerify(getBaseContext(), path, false);
        if(!AppPreferences.isDbUpdateNeeded()) UpdateNotifications.cancelProgressNotification(this);

        Toast.makeText(this, R.string.new_database_loaded, Toast.LENGTH_LONG).show();
        showVersion();
        refreshUpdateState();

        // If an update is still flagged as pending after loading, a second run starts with the
        // comments update URL list and no update manager.
        if(AppPreferences.isDbUpdatePending())
        {
            UpdateActivityTracker.startUpdate(this, true, false, false,
                    R.array.alamesa_comments_update_url, null, null, null);
        }
    }

    private void onOldDatabaseConfirmed(RestaurantDatabase.OpenResult result, DialogInterface dialog, int which)
    {
        // The confirmed path loads the path stored in the inspection result.
        loadDatabase(result.path);
    }

    private void refreshUpdateState()
    {
        // Puts the screen in its idle state and undoes showUpdateProgress: the update button or
        // the check mark shows according to the stored flag, the version card replaces the
        // progress card, and both database buttons are enabled again.
        boolean showUpdate = AppPreferences.isDbUpdateNeeded();
        showUpdateStatus(showUpdate);

        views.updateButton.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
        views.updateCheck.setVisibility(showUpdate ? View.GONE : View.VISIBLE);

        views.updatingCard.setVisibility(View.GONE);
        views.versionCard.setVisibility(View.VISIBLE);

        views.changeDbButton.setEnabled(true);
        views.shareDbButton.setEnabled(true);

        views.changeDbButton.setTextColor(getResources().getColor(R.color.alamesa_enabled));
        views.shareDbButton.setTextColor(getResources().getColor(R.color.alamesa_enabled));
    }

    private void onShareDbClick(View view)
    {
        // Shares the current database file through the FileProvider authority "com.ixnovik.app";
        // the file must lie in a path that provider is configured for, otherwise getUriForFile
        // throws IllegalArgumentException.
        File dbFile = new File(AppPreferences.getDbPath());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.ixnovik.app", dbFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.profile_share_with)));
    }

    private void onUpdateClick(View v) {
        checkForUpdates();
    }

    private void onConfigureClick(View view) {
        openNotificationSetup();
    }

    private void showVersion()
    {
        // If the package lookup fails, the version stays empty and the text ends in a bare "v".
        String packageVersion = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = pInfo.versionName;
        }

        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        views.versionText.setText(String.format(Locale.US, "DinerGuide v%s", packageVersion));
        // The path and database version are redrawn along with the app version, so onResume and
        // loadDatabase refresh all three with one call.
        showDbPath();
        showDatabaseVersion();
    }

    private void showUpdateStatus(boolean updateNeeded) {
        Resources resources = getApplicationContext().getResources();
        // Chooses the out-of-date or the up-to-date status text from the flag passed in.
        views.updateMessage.setText(resources.getString(updateNeeded
                ? R.string.app_settings_update_status_old : R.string.app_settings_update_status_new));
    }

    private void showDatabaseVersion() {
        Resources resources = getApplicationContext().getResources();
        // Formats the database label and stored version date as "<label> v<number>"; Locale.US
        // keeps the digits ASCII in either app language.
        views.databaseText.setText(String.format(Locale.US, "%s v%d", resources.getString(R.string.config_db), AppPreferences.getDbVersionDate()));
    }

    private void onAccountChanged(Pair pair)
    {
        // The pair carries the user account first and the platform Account second; the observer is
        // rebound to the user's objectId, and a comment sync is requested only when an Account
        // exists.
        UserAccount user = (UserAccount) pair.first;
        bindUserObserver(user.objectId);
        Account account = (Account) pair.second;
        if(account != null) CommentsSyncAdapter.requestCommentSync(account, null);
    }

    private void onUserLoaded(Pair pair) {
        onAccountChanged(pair);
    }

    private void setUserCardVisible(Boolean visible) {
        // Shows or hides the user card according to what the account picker reports.
        findViewById(R.id.settings_user_card).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Both website buttons and the privacy link prefix a scheme to a host stored in resources.
     */
    private void onWebsiteExClick(View v) { openUrl("http://" + getString(R.string.alamesa_website)); }
    private void onWebsiteNatClick(View v) {
        openUrl("http://" + getString(R.string.alamesa_website_nat));
    }
    private void onPrivacyPolicyClick(View v) {
        openUrl("https://" + getString(R.string.alamesa_privacy_policy));
    }

    /**
     * Builds one ACTION_VIEW intent with the app link, or the web link when primaryUrl is null,
     * and tries each package in order; the first installed one receives it. If none is installed,
     * the web link opens in the default handler.
     */
    private void openAppOrFallback(String fallbackUrl, String primaryUrl, String... packages) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(primaryUrl != null ? primaryUrl : fallbackUrl));

        // Opens the link in the first installed app; getPackageInfo throws when it is missing
        for(String packageName : packages)
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                intent.setPackage(packageName);
                startActivity(intent);
                return;
            }

            catch(Exception ex) {
            }

        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
        fallbackIntent.setData(Uri.parse(fallbackUrl));
        startActivity(fallbackIntent);
    }

    private void onFacebookClick(View v) {
        openAppOrFallback("https://" + getString(R.string.alamesa_facebook_website), "fb://" + getString(R.string.alamesa_facebook_app_url),
                getString(R.string.facebook_packagename));
    }

    private void onTelegramClick(View v) {
        openAppOrFallback("https://t.me/examplediner", "tg://resolve?domain=examplediner", getString(R.string.telegram_packagename));
    }

    private void onMessengerClick(View v) {
        // The Messenger package name is written in code, while the other services read theirs from
        // resources.
        openAppOrFallback("https://m.me/examplediner", "fb-messenger://examplediner/",
                "com.facebook.orca");
    }

    private void onInstagramClick(View v) {
        // Both links use http, so the app attempt and the fallback both open web addresses.
        openAppOrFallback("http://" + getString(R.string.alamesa_instagram_website), "http://" + getString(R.string.alamesa_instagram_app_url),
                getString(R.string.instagram_packagename));
    }

    private void onRateClick(View v)
    {
        Bundle params = new Bundle();
        params.putString("action", "click_rate_app");
        if(analytics != null) analytics.logEvent("settings", params);
        // Opens the store listing through the market scheme; when no app handles that scheme, the
        // web store page opens instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY drops the store activity from the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try
        {
            startActivity(goToMarket);
        }

        catch(ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void onEmailClick(View v)
    {
        Bundle params = new Bundle();
        params.putString("action", "click_send_mail");
        if(analytics != null) analytics.logEvent("settings", params);

        String mailAccount = getString(R.string.alamesa_email);
        // A mailto SENDTO intent limits the chooser to email apps; subject and body come from
        // resources.
        Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailAccount, null));
        sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.moreinformation_mail_subject));
        sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.moreinformation_mail_body));
        startActivity(Intent.createChooser(sendMail, getString(R.string.moreinformation_mail_intent_title)));
    }

    private void onResendNotifClick(View v)
    {
        // With notifications on, the stored notification states are formatted into an id list and
        // offered as an SMS; with them off, the fixed opt-out text is offered.
        if(AppPreferences.isNotifications())
        {
            String msg = AppUtils.formatIdList(AppPreferences.getNotificationStates());
            AppUtils.tryOpenSms(this, msg);
        }

        else AppUtils.tryOpenSms(this, getString(R.string.alamesa_no_notif_sms));
    }

    private void saveLanguage(String lang)
    {
        AppPreferences.setLanguage(lang);
    }

    private void onSpanishClick(ViewGroup sender, ViewGroup other, View v)
    {
        // styleLanguageButton tags the selected button true, so tapping the active language does
        // nothing; otherwise the highlight swaps and the choice is saved. The tag is a Boolean
        // from onCreate on, so the cast always has a value.
        if((Boolean) v.getTag()) return;
        styleLanguageButton(sender, true);
        styleLanguageButton(other, false);
        saveLanguage("es");
    }

    private void onEnglishClick(ViewGroup sender, ViewGroup other, View v)
    {
        if((Boolean) v.getTag()) return;
        styleLanguageButton(sender, true);
        styleLanguageButton(other, false);
        saveLanguage("en");
    }

    /**
     * Expects the image at child 0 and the label at child 1; the tag it sets is what the language
     * click handlers read.
     */
    private void styleLanguageButton(ViewGroup linearLayout, boolean enabled) {
        TextView textView = (TextView) linearLayout.getChildAt(1);
        textView.setTextColor(getResources().getColor(enabled ? R.color.alamesa_enabled : R.color.alamesa_disabled));
        ImageView imageView = (ImageView) linearLayout.getChildAt(0);

        if(enabled)
        {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.filter_category_item_selected));
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.alamesa_enabled));
        }

        else {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.filter_category_item_not_selected));
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.alamesa_filter_disabled));

        }
        linearLayout.setTag(enabled);
    }

    private void onCancelUpdateClick(View v)
    {
        // The screen is refreshed right away here, without waiting for unbindViews.
        updateManager.cancelUpdate(false);
        refreshUpdateState();
    }

    private void onNotificationsCardClick(View v) {
        views.notificationsSwitch.toggle();
    }

    private void toggleNotifications(boolean checked) {
        // Turning on goes to the setup screen, whose result reaches onActivityResult; turning off
        // asks for confirmation first.
        if(checked) openNotificationSetup();
        else showNotificationDisableDialog(this);
    }

    /**
     * A true tag marks a change made by setNotificationsChecked, so only user changes open the
     * setup screen or the dialog.
     */
    private void onNotificationsToggled(CompoundButton compoundButton, boolean checked)
    {
        // A true tag marks a change made by setNotificationsChecked, not by the user
        Object tagObj = compoundButton.getTag();
        boolean internalChange = tagObj != null && (boolean) tagObj;
        if(!internalChange) toggleNotifications(checked);
        // Clearing the tag means an internal marker covers a single change only.
        compoundButton.setTag(null);
    }

    private void onDisableDismissed(DialogInterface dialog)
    {
        // Cancelling the dialog turns the switch back on, because the user chose to keep
        // notifications; the preference is not written.
        setNotificationsChecked(true);
    }

    /**
     * The negative button does the same as cancelling: the switch goes back on and the preference
     * stays as it was.
     */
    private void onDisableCancelled(DialogInterface dialog, int which) { setNotificationsChecked(true); }

    private void onDisableConfirmed(Activity activity, DialogInterface dialog, int which) {
        disableNotificationsBySms(activity);
    }

    private void showNotificationDisableDialog(Activity activity)
    {
        // Only the positive button continues to the SMS opt-out; the negative button and a cancel
        // both restore the switch.
        new AlertDialog.Builder(this).setTitle(getString(R.string.notif_disable_title))
                .setMessage(getString(R.string.notif_disable_content))
                .setPositiveButton(getString(R.string.notif_disable_positive), (dialog, which) ->
                        onDisableConfirmed(activity, dialog, which))
                .setNegativeButton(getString(R.string.notif_disable_negative), this::onDisableCancelled)
                .setOnCancelListener(this::onDisableDismissed).show();
    }

    private void setNotificationsChecked(boolean checked)
    {
        // Sets the tag true around setChecked so the listener treats the change as internal, then
        // restores the previous tag. If the switch already holds the value, no listener fires and
        // the tag is simply put back.
        Object tag = views.notificationsSwitch.getTag();
        views.notificationsSwitch.setTag(true);

        views.updateNotifLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        views.notificationsSwitch.setChecked(checked);
        views.notificationsSwitch.setTag(tag);
    }

    private void disableNotificationsBySms(Activity activity)
    {
        // The preference turns off only when an SMS app could be opened with the opt-out text;
        // otherwise notifications stay on and the switch flips back.
        if(AppUtils.tryOpenSms(activity, getString(R.string.alamesa_no_notif_sms)))
        {
            AppPreferences.setNotifications(false);
            setNotificationsChecked(false);
            return;
        }

        AppPreferences.setNotifications(true);
        setNotificationsChecked(true);
    }

    private void bindUserObserver(String accountId)
    {
        // The previous observer is unregistered first so only one is registered; the new one
        // watches the "user" path for accountId under the user URI, descendants included, and
        // posts its callbacks through a Handler on this thread's looper.
        unbindUserObserver();
        contentObserver = new PathChangeObserver(new String[]{"user"}, accountId, this::onCommentsSent, this::onCommentsFail,
                new Handler());

        getContentResolver().registerContentObserver(CommentsSyncAdapter.getUserUri(), true, contentObserver);
    }

    private void unbindUserObserver()
    {
        if(contentObserver != null) getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void onCommentsFail()
    {
        // runOnUiThread keeps the toast and view refresh on the main thread, whichever thread
        // calls this.
        runOnUiThread(this::showCommentsSendFail);
    }

    private void onCommentsSent(String path)
    {
        // The sent path is not needed; only the success toast and account refresh follow.
        runOnUiThread(this::showCommentsSent);
    }

    private void showCommentsSendFail()
    {
        Toast.makeText(this, R.string.settings_comments_send_fail, Toast.LENGTH_SHORT).show();
        // The account view is rebuilt with no callbacks, so the observer is not rebound after a
        // send result.
        UserAccountPicker.setupAccountView(this, views.userView, null, null);
    }

    private void showCommentsSent()
    {
        Toast.makeText(this, R.string.settings_comments_send, Toast.LENGTH_SHORT).show();
        UserAccountPicker.setupAccountView(this, views.userView, null, null);
    }

    public void openNotificationSetup()
    {
        Intent intent = new Intent(getApplicationContext(), NotificationSetupActivity.class);
        // Passes the current notification state as "resultCode" and the Configuration setup type,
        // then waits for request 14, which onActivityResult handles.
        intent.putExtra("resultCode", (AppPreferences.isNotifications() ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED));
        intent.putExtra("type", NotificationSetupActivity.SetupType.Configuration.toString());
        startActivityForResult(intent, 14);
    }

    private void showUpdateProgress()
    {
        // Replaces the version card with the progress card and greys out and disables both
        // database buttons, so no database is changed or shared during an update.
        views.updatingCard.setVisibility(View.VISIBLE);
        views.versionCard.setVisibility(View.GONE);
        views.updateViews.cancelButton.setVisibility(View.VISIBLE);

        views.changeDbButton.setTextColor(getResources().getColor(R.color.alamesa_disabled));
        views.shareDbButton.setTextColor(getResources().getColor(R.color.alamesa_disabled));

        views.changeDbButton.setEnabled(false);
        views.shareDbButton.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        // Releases the language receiver and the account observer before the base class tears the
        // activity down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangedReceiver);
        unbindUserObserver();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the version texts and the switch from stored values each time the screen
        // returns; setNotificationsChecked applies the switch without firing its handler.
        showVersion();
        setNotificationsChecked(AppPreferences.isNotifications());
    }
}
