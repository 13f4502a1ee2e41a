package com.ixnovik.app.activities;

import java.util.TimerTask;

/**
 * Writes the notes field's current text under the restaurant id. It fires on the Timer's thread
 * and reads and writes on the UI thread, where the field is edited.
 */
class SaveNotesTask extends TimerTask {

    final NotesTextWatcher watcher;

    SaveNotesTask(NotesTextWatcher parent) {
        watcher = parent;
    }

    @Override
    public void run() {
        watcher.activity.runOnUiThread(() ->
                watcher.activity.restaurantLists.putString(Integer.toString(watcher.restaurantId), watcher.notesField.getText().toString()));
    }
}
