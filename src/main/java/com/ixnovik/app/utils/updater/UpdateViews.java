/*
 * Holds the update screen's title, cancel button, progress bar and percent text for the update
 * trackers to fill in.
 */
package com.ixnovik.app.utils.updater;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateViews {
    public TextView titleText;
    public Button cancelButton;
    public ProgressBar progressBar;
    public TextView percentText;
}
