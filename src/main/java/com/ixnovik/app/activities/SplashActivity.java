/*
 * Splash screen that opens a restaurant database and then moves on to HomeActivity or
 * SplashQuestionActivity. With storage permission, onCreate starts a DatabaseLoadTask: it opens
 * the stored path, compares it with a file passed by a VIEW intent, and falls back to a
 * breadth-first search of external storage. If all of these fail, the user can pick a .db file or
 * start a download. SplashUpdateHandler relays update tracker events, and its proceed method,
 * which unbindViews also calls, either starts loading or navigates on. The handler is attached in
 * onResume, and its onDestroy and release are called in onPause and onStop.
 */
package com.ixnovik.app.activities;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.FileChooserDialog;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.DbVersionInfo;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.util.ContextLocalizer;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.FileSearcher;
import com.ixnovik.app.util.NetworkUtils;
import com.ixnovik.app.utils.updater.UpdateService;
import com.ixnovik.app.utils.updater.UpdateFile;
import com.ixnovik.app.utils.updater.UpdateSession;
import com.ixnovik.app.utils.updater.UpdateNotifications;
import com.ixnovik.app.utils.updater.UpdateActivityTracker;
import com.ixnovik.app.utils.updater.UpdateViews;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;

public class SplashActivity extends AppCompatActivity implements UpdateSession {
    /**
     * Loads the one file picked in the chooser dialog. On success it navigates on; otherwise it
     * toasts and shows the search and download buttons again. onPreExecute switches to the loading
     * state on the UI thread before the background open starts.
     */
    class DatabaseFileLoadTask extends AsyncTask<String ,  Integer, Boolean> {
        String dbPath;

        @Override
        protected Boolean doInBackground(String... args) {
            // Only args[0] is used; the path is kept on the task.
            this.dbPath = args[0];
            return SplashActivity.this.loadDatabase(dbPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                SplashActivity.navigateToNextScreen(SplashActivity.this);
            } else {
                Toast.makeText(SplashActivity.this, R.string.not_valid_database, Toast.LENGTH_LONG).show();
                SplashActivity.this.showDbSearchPrompt();
            }
        }

        @Override
        protected void onPreExecute() {
            SplashActivity.this.showLoadingDatabase();
        }
    }

    /**
     * Startup load in three steps: the stored path, then the intent file, then a disk search. A
     * true result sets dbLoaded and runs completeDbSetup and checkForUpdates; false shows the
     * initial screen with its buttons.
     */
    class DatabaseLoadTask extends AsyncTask<Integer,  Integer, Boolean> {
        /**
         * doInBackground runs off the UI thread, so its toasts must be posted through
         * runOnUiThread.
         */
        private void toastOnUiThread(final int stringId){
            SplashActivity.this.runOnUiThread(() -> showToast(stringId));
        }
        private void showToast(int id){
                Toast.makeText(SplashActivity.this, id, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Boolean doInBackground(Integer... ints) {
            // Loads the stored path first, so when both files are valid, currentVersionDate()
            // reports the stored database's version.
            Boolean result = loadDatabase(AppPreferences.getDbPath());
            RestaurantDatabase.OpenResult intentDb = getIntentDatabase();
            if (intentDb.ok) {
                if (result) {//Both databases valid: keep the newer version
                    int storedVersion = RestaurantDatabase.currentVersionDate();
                    int intentVersion = intentDb.version;
                    // Example: stored 5 and intent 7 loads the intent file. 7 and 7 only toasts
                    // that it is already loaded. Stored 9 and intent 7 toasts that an older file
                    // was selected and keeps the stored one open.
                    if (storedVersion < intentVersion) {// Intent version is newer
                        // If the newer intent file fails to open, result becomes false and the
                        // code falls through to the disk search.
                        result = loadDatabase(intentDb.path);
                        if (result) toastOnUiThread(R.string.new_database_loaded);
                    }
                    else if( storedVersion == intentVersion){
                        toastOnUiThread(R.string.database_already_loaded);
                    }
                     else {
                        toastOnUiThread(R.string.older_database_selected);
                    }
                } else {//Load the intent database
                    // The stored path failed, so the intent file is opened on its own without any
                    // version comparison.
                    result = loadDatabase(intentDb.path);
                        }
            }
            // A non-null path with ok false means the intent did name a file but inspection
            // rejected it. A plain launch yields a null path and gives no toast.
            if (!intentDb.ok && intentDb.path != null) {//Error in the intent database
                toastOnUiThread(R.string.not_valid_database);
            }
            // searchDatabaseFiles only reports whether a match was found; the openAndVerify call
            // inside its matches method is what opens the file.
            if (!result) return  searchDatabaseFiles();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // proceed reads dbLoaded to choose between starting a load and navigating on.
                SplashActivity.this.dbLoaded = true;
                completeDbSetup(SplashActivity.this);
                SplashActivity.this.checkForUpdates();
            } else {
                setupInitialScreen();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... i) {
        }
    }

    /**
     * Applies a pending database download recorded in preferences. The UI changes are wrapped in
     * runOnUiThread so they land on the UI thread whichever thread calls this. The info is saved
     * back whether applyDownload succeeded or not.
     */
    private static void completeDbSetup(SplashActivity activity) {

        DbVersionInfo dbInfo = AppPreferences.getDbUpdateInfo();
        // The warning notification is cancelled on every call, even when there is no pending
        // download.
        UpdateNotifications.cancelWarningNotification(activity);
        if (dbInfo.hasPendingDownload()) {
            activity.runOnUiThread(() -> {
                activity.showLoadingDatabase();
                activity.viewHolder.phaseViews.cancelButton.setVisibility(View.GONE);
                activity.viewHolder.phaseViews.titleText.setText(activity.getResources().getStringArray(R.array.update_phases)[6]);
            });
            if (!dbInfo.applyDownload(activity)) {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.comments_update_fail, Toast.LENGTH_LONG).show();
                });
            }
            AppPreferences.setDbUpdateInfo(dbInfo);
        }

    }

    /**
     * When a database update is pending, the update is started with continueToHome as the
     * completion callback instead of navigating at once.
     */
    private void checkForUpdates() {
        if (AppPreferences.isDbUpdatePending()) {
            UpdateActivityTracker.startUpdate(this, true, false, false, R.array.alamesa_comments_update_url,null,null,this::continueToHome);
        } else
            navigateToNextScreen(this);
    }

    /**
     * Only an ACTION_VIEW intent with the file scheme is examined. Anything else returns ok false,
     * a null path and version 0, which the load task treats as no intent file.
     */
    private RestaurantDatabase.OpenResult getIntentDatabase() {
        String action = launchIntent.getAction();
        RestaurantDatabase.OpenResult noResult = new RestaurantDatabase.OpenResult(false, null, 0);

        if (action == null || action.compareTo(Intent.ACTION_VIEW) != 0) return noResult;
        String scheme = launchIntent.getScheme();
        if (scheme == null || scheme.compareTo(ContentResolver.SCHEME_FILE) != 0) return noResult;
        String path = launchIntent.getDataString();
        if (path != null) {
            path = Uri.decode(path.replace("file://", ""));
            return RestaurantDatabase.inspectDatabase(getApplicationContext(), path, true);

        }
        return noResult;
    }

    private void continueToHome() {
        SplashActivity.navigateToNextScreen(this);
    }

    /**
     * executeOnExecutor with THREAD_POOL_EXECUTOR lets this load run in parallel with other
     * AsyncTasks. startDbLoadInBackground below uses execute, which goes through the default
     * serial executor.
     */
    private void startDbLoad() {
        new DatabaseLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void startDbLoadInBackground() {
        new DatabaseLoadTask().execute();
    }
    /**
     * File listener for the chooser dialog; the path is opened on a DatabaseFileLoadTask.
     */
    private void loadDatabaseFile(File file) {
        final String path = file.toString();
        new DatabaseFileLoadTask().execute(path);
    }

    /**
     * Set in onCreate before any load task calls getIntentDatabase.
     */
    Intent launchIntent;
    boolean dbLoaded = false;
    /**
     * Created at field initialisation, bound to this activity instance.
     */
    SplashUpdateHandler updateHandler =new SplashUpdateHandler(this);

    /**
     * Lists external storage filtered by ".db". If the dialog reports it is not valid, only a read
     * error toast is shown.
     */
    private void showDbFileChooser(View v) {
        FileChooserDialog dialog = new FileChooserDialog(this, Environment.getExternalStorageDirectory(), ".db");
        if (dialog.valid) {
            dialog.setDismissLabel(getString(R.string.file_dialog_dismiss));
            dialog.addFileListener(this::loadDatabaseFile);
            dialog.buildDialog();
        } else {
            Toast.makeText(getBaseContext(), R.string.read_fs_error, Toast.LENGTH_LONG).show();
        }
    }

    private void onDownloadClicked(View v) {
        viewHolder.phaseViews.titleText.setText(getResources().getStringArray(R.array.update_phases)[1]); //TODO:extract
        // Full download whose events go to updateHandler; the phase title is set first from
        // update_phases entry 1.
        UpdateActivityTracker.startUpdate(this, false, true, true, R.array.alamesa_update_url,updateHandler,null,null);
    }

    private void onCancelDownload(View v) {
        updateHandler.cancelUpdate(false);
    }


    private void onStopDownload(View v) {
       updateHandler.cancelUpdate(false);
    }

    /**
     * Posts a progress notification when an update is needed; otherwise it sends
     * "check_update_broadcast". It then opens SplashQuestionActivity only when isFirstTime and
     * isCubanSim both hold, else HomeActivity. Both branches finish the splash screen so it leaves
     * the back stack.
     */
    private static void navigateToNextScreen(SplashActivity activity) {
        if (AppPreferences.isDbUpdateNeeded()) {
            UpdateNotifications.postProgressNotificationAsync(activity);
        }

        if (!AppPreferences.isDbUpdateNeeded())
            activity.sendBroadcast(new Intent("check_update_broadcast"));
        if (AppPreferences.isFirstTime() && AppPreferences.isCubanSim()) {
            activity.startActivity(new Intent(activity, SplashQuestionActivity.class));
            activity.finish();
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            activity.finish();
        }
    }

    /**
     * Loading state: only the file spinner and the title stay visible.
     */
    private void showLoadingDatabase() {
        viewHolder.searchButton.setVisibility(View.GONE);
        viewHolder.downloadButton.setVisibility(View.GONE);
        viewHolder.fileProgress.setVisibility(View.VISIBLE);
        viewHolder.phaseViews.progressBar.setVisibility(View.GONE);
        viewHolder.phaseViews.cancelButton.setVisibility(View.GONE);
        viewHolder.phaseViews.titleText.setVisibility(View.VISIBLE);
        viewHolder.phaseViews.titleText.setText(R.string.splash_loading_db_file);
        viewHolder.phaseViews.percentText.setVisibility(View.GONE);
    }

    private void showDbSearchPrompt() {
        //Doing search show both
        viewHolder.searchButton.setVisibility(View.VISIBLE);
        viewHolder.downloadButton.setVisibility(View.VISIBLE);
        viewHolder.fileProgress.setVisibility(View.GONE);
        viewHolder.phaseViews.progressBar.setVisibility(View.GONE);
        viewHolder.phaseViews.titleText.setVisibility(View.VISIBLE);
        viewHolder.phaseViews.titleText.setText(getString(R.string.splash_search_db_message));
        viewHolder.phaseViews.cancelButton.setVisibility(View.GONE);
        viewHolder.phaseViews.percentText.setVisibility(View.GONE);
    }

    /**
     * Wires the three buttons. While UpdateService is running, the handler is reattached instead
     * of showing the search prompt.
     */
    private void setupInitialScreen() {

        viewHolder.searchButton.setOnClickListener(this::showDbFileChooser);
        viewHolder.downloadButton.setOnClickListener(this::onDownloadClicked);
        viewHolder.phaseViews.cancelButton.setOnClickListener(this::onCancelDownload);

        if (UpdateService.isRunning) {
            updateHandler.attachActivity(this,false);
        }else{
            showDbSearchPrompt();
        }

    }

    /**
     * Download progress state. The cancel button's listener is replaced with onStopDownload.
     */
    private void showDownloadProgress(){
        viewHolder.phaseViews.titleText.setVisibility(View.VISIBLE);
        viewHolder.searchButton.setVisibility(View.GONE);
        viewHolder.downloadButton.setVisibility(View.GONE);
        viewHolder.phaseViews.cancelButton.setVisibility(View.VISIBLE);
        viewHolder.fileProgress.setVisibility(View.GONE);
        viewHolder.phaseViews.progressBar.setVisibility(View.VISIBLE);
        viewHolder.phaseViews.percentText.setVisibility(View.VISIBLE);
        viewHolder.phaseViews.cancelButton.setOnClickListener(this::onStopDownload);
    }

    /**
     * Must be constructed after setContentView; before that, findViewById would return null for
     * every view.
     */
    public class SplashViews {
        UpdateViews phaseViews;
        Button searchButton;
        Button downloadButton;
        ProgressBar fileProgress;

        public SplashViews() {
            phaseViews = new UpdateViews();
            this.downloadButton = SplashActivity.this.findViewById(R.id.splash_download_button);
            this.searchButton = SplashActivity.this.findViewById(R.id.splash_search_button);
            phaseViews.cancelButton = SplashActivity.this.findViewById(R.id.splash_cancel_button);
            fileProgress = SplashActivity.this.findViewById(R.id.splash_progress_file);
            phaseViews.progressBar = SplashActivity.this.findViewById(R.id.splash_progress_download);
            phaseViews.titleText = SplashActivity.this.findViewById(R.id.splash_text_help);
            phaseViews.percentText = SplashActivity.this.findViewById(R.id.splash_progress_text);

        }
    }

    /**
     * On failure the stored version date is reset to -1.
     */
    private boolean loadDatabase(String path) {
        boolean val = RestaurantDatabase.openAndVerify(getBaseContext(), path, false);
        if  (!val ) AppPreferences.setDbVersionDate(-1);
        return val;
    }
    private boolean searchDatabaseFiles(){
        // Used as a regex in the filter below, not as a literal name.
        final String name = getResources().getString(R.string.db_file_name);
        FileSearcher fileSearcher = new FileSearcher(){
            @Override
            public boolean matches(File file){
                String stringPath = file.getAbsolutePath();
                return RestaurantDatabase.openAndVerify(getBaseContext(),  stringPath,false);
            }
        };

        // The filter accepts every directory so the search can descend, plus files whose name
        // matches db_file_name. The search is breadth-first with 10000L passed as its limit, and
        // the first file that opens and verifies is returned.
        String file = fileSearcher.search(Environment.getExternalStorageDirectory(),
                (dir, filename)->(new File(dir,filename).isDirectory()) ||( filename.matches(name)),
                FileSearcher.SearchStrategy.BFS,10000L);
        return file!=null;
    }

    /**
     * Update tracker for this screen. Its callbacks reach the activity only through runOnActivity.
     */
    static class SplashUpdateHandler extends UpdateActivityTracker<SplashActivity> {
        SplashUpdateHandler(SplashActivity activity){
            super(activity);

        }
        /**
         * Shared continuation after an update. It loads the database first if nothing is loaded
         * yet, else goes on to the next screen. The success, the tracker's phase 0 and this
         * handler's phase 0 each call it: once the splash screen has left, the others do nothing.
         */
        static void proceed(SplashActivity act){
            // Because navigation finishes the activity, repeated calls after leaving do nothing.
            if (act.isFinishing()) return;
            completeDbSetup(act);
            if (!act.dbLoaded) {//Database not loaded yet
                act.new DatabaseLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else { //Db was already loaded
                navigateToNextScreen(act);
            }

        }
        @Override
        public void  onSuccess(UpdateFile info)  {
            super.onSuccess(info);
            runOnActivity((SplashActivity act)->{
                // Set before proceed so it navigates on instead of starting another load.
                act.dbLoaded = true;
               proceed(act);
                }, "tracker_success");
        }

        @Override
        public void onEnterPhase (int phase,UpdateFile file){
            boolean critical = UpdateService.criticalUpdate;
            // Continues early when attached, the update is not critical, the phase is not 5 and
            // the file reports no update available. A later phase 0 call may reach proceed again;
            // its isFinishing guard handles this.
            if(attached && file !=null && !critical && phase!=5 &&
                    !file.isUpdateAvailable()) {//Nothing to download
                runOnActivity((SplashActivity act)->proceed (act),"tracker_enterPhase_Continue");
                }

            super.onEnterPhase(phase,file);
            if (phase != 0) return;
            runOnActivity((SplashActivity act)->{
                // A critical update keeps the user on the splash screen with its buttons instead
                // of moving on.
                if (critical) {
                    act.setupInitialScreen();
                } else {
                    proceed(act);

                }
                },"tracker_enterPhase_Passive");

        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {

        // The base context is localized first and then wrapped by ViewPump for view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextLocalizer.localize(newBase)));
    }

    private SplashViews viewHolder;

    @Override
    public UpdateViews getViews() {
        return viewHolder.phaseViews;
    }

    @Override
    public void bindViews() {
        // Called by the update tracker to show the download progress layout.
        showDownloadProgress();
    }

    @Override
    public void unbindViews() {
        // When the tracker lets go of the views, the splash flow continues through the shared
        // proceed.
        SplashUpdateHandler.proceed(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // If no UpdateService is running, the whole process exits after the back press.
        if (!UpdateService.isRunning) {
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be initialized before any task or helper here reads them.
        AppPreferences.initialize(getApplicationContext());
        NetworkUtils.installSecurityProvider(this);
        setContentView(R.layout.splash_activity);
        viewHolder = new SplashViews();
        DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        launchIntent = getIntent();
        Runnable runnable=()->{
            startDbLoad();
        };
        // Without storage permission nothing starts here; request code 12 in
        // onRequestPermissionsResult starts the load later.
        if (AppUtils.checkStoragePermission(this) ) {
            // With the update service running, the database counts as loaded. Work continues only
            // when activeCount is 0 and the update is not critical; otherwise nothing starts here.
            if (UpdateService.isRunning){
                dbLoaded=true;
                if (UpdateService.activeCount==0 && !UpdateService.criticalUpdate){
                    if (AppPreferences.isDbUpdatePending())
                    UpdateActivityTracker.startUpdate(this, true, false, false, R.array.alamesa_comments_update_url,null,null,runnable);
                    else
                        runnable.run();
                }
            }
            else runnable.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with attachActivity in onResume.
        updateHandler.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requests are told apart only by their numeric code.
        switch (requestCode) {
            case 12: {
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new DatabaseLoadTask().execute();
                } else {
                    Toast.makeText(this, R.string.storage_access_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
            case 21:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the update is started with a database load as its completion
                    // callback.
                    UpdateActivityTracker.startUpdate(this, true, false, false, R.array.alamesa_comments_update_url,null,null,
                            this::startDbLoadInBackground);

                }
                break;
            case 22: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   UpdateActivityTracker.startUpdate(this, false, true,true, R.array.alamesa_update_url,updateHandler,
                            null,null);
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches on every resume so update events reach the current views.
        this.updateHandler.attachActivity(this,false);
    }


    @Override
    protected void onStop() {
        super.onStop();
        updateHandler.release();
    }

}
