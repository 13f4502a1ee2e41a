/*
 * Saves a restaurant's personal notes once typing pauses. Each text change restarts a 300 ms
 * Timer, and its SaveNotesTask stores the field's text in the activity's restaurantLists under the
 * restaurant id.
 */
package com.ixnovik.app.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Timer;

class NotesTextWatcher implements TextWatcher {

    final RestaurantActivity activity;
    final int restaurantId;
    final EditText notesField;

    Timer saveTimer;

    NotesTextWatcher(RestaurantActivity activity, int restaurantId, EditText notesField) {
        this.activity = activity;
        this.restaurantId = restaurantId;
        this.notesField = notesField;

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // cleanup timer task
        if(saveTimer != null) {
            // Cancelling drops the pending save, so changes made less than 300 ms apart are saved
            // only once, after the last of them.
            saveTimer.cancel();
        }

        saveTimer = new Timer();
        saveTimer.schedule(new SaveNotesTask(this), 300);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
