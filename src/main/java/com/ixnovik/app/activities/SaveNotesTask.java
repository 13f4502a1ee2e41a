package com.ixnovik.app.activities;

import java.util.TimerTask;

/**
 * Writes the notes field's current text under the restaurant id. It runs on the Timer's thread.
 */
class SaveNotesTask extends TimerTask {

    final NotesTextWatcher watcher;

    SaveNotesTask(NotesTextWatcher parent) {
        watcher = parent;
    }

    @Override
    public void run() {
        watcher.activity.restaurantLists.putString2(Integer.toString(watcher.restaurantId), watcher.notesField.getText().toString());
    }
}
