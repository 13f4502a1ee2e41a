package com.ixnovik.app.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.ixnovik.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * A simple file chooser dialog.
 *
 * To use:
 *  1) Call the FileChooserDialog constructor, passing the activity, the starting path
 *     and an optional extension filter
 *  2) Add one or more FileListeners. These will be called when the user selects a file.
 *  3) Call the show() function to display the dialog.
 */
public class FileChooserDialog {

    private String extension = null;

    /**
     * In directory mode only directories are listed, and a "Select directory" button reports
     * currentDir.
     */
    private boolean directoryMode = false;
    private ListenerList<FileListener> fileListeners = new ListenerList<>();
    private ListenerList<DirectoryListener> directoryListeners = new ListenerList<>();

    private final Activity activity;
    private FileListAdapter.FileEntry[] listData;
    private File currentDir;
    public boolean valid = false;
    private String dismissLabel = "Dismiss";

    /**
     * @param activity The parent activity
     * @param path     The initial directory to be displayed to the user.
     */
    public FileChooserDialog(Activity activity, File path, String extension) {
        this.activity = activity;

        setExtension(extension);
        // A missing start path falls back to external storage; valid stays false if that is null
        // too, and listData clears it again when the folder can't be listed.
        if (!path.exists())
            path = Environment.getExternalStorageDirectory(); // If path doesn't exist, default to
        // SDcard.

        if (path != null) {
            valid = true;
            listData(path); // List the physical directory into the list data structure.
        }
    }

    // ***************************************************************************
    public interface DirectoryListener {
        /**
         * Called for each selected directory
         */
        void onDirectorySelected(File directory);
    }

    /**
     * Notifys each directory listener with the provided path
     */
    private void notifyDirectorySelected(File directory) {
        // Listeners are called on a copy of the list, so a callback may add listeners.
        directoryListeners.forEach(listener -> listener.onDirectorySelected(directory));
    }

    // ***************************************************************************
    public interface FileListener {
        /**
         * Called for each selected file
         */
        void onFileSelected(File directory);
    }

    /**
     * Notifys each file listener with the provided path
     */
    private void notifyFileSelected(File directory) {
        fileListeners.forEach(listener -> listener.onFileSelected(directory));
    }

    /**
     * Gets the directory represented by the list position.
     */
    private File resolveChild(String name) {
        // ".." is only listed when the current directory has a parent, so this never returns null
        // for a listed entry.
        if (name.equals("..")) {
            // Parent directory
            return currentDir.getParentFile();
        } else {
            // Child
            return new File(currentDir, name);
        }
    }

    /**
     * Called when the user has selected a directory via the button.
     */
    private void onSelectDirectory(DialogInterface dialog, int which) {
        notifyDirectorySelected(currentDir);
    }

    /**
     * Called when the user has selected an entry via the ListView
     */
    private void onItemClicked(DialogInterface dialog, int position) {
        // position indexes listData, the same array the adapter was built from.
        File selected = resolveChild(listData[position].name);

        // A directory whose list() returns null closes the dialog and stays on the old directory.
        if (selected.isDirectory()) {
            // It's a directory so drill into it.

            if (selected.list() == null) {
                // Directory can't be listed
                dialog.cancel();
                dialog.dismiss();
            } else {
                // Relist before rebuilding, because buildDialog reads currentDir and listData.
                // show() then builds a new dialog rather than reusing the closed one.
                listData(selected);
                dialog.cancel();
                dialog.dismiss();

                // Reshow the dialog
                show();
            }
        } else {
            // It is a file so notify listeners
            notifyFileSelected(selected);
        }
    }

    /**
     * Checks if the filename ends with an acceptable extension
     */
    private boolean matchesFilter(File path, String filename) {
        // Ignore files we can't read
        File file = new File(path, filename);
        if (!file.canRead()) {
            return false;
        }

        if (directoryMode) {
            // Directory mode: select only the directories
            return file.isDirectory();
        } else {
            // File mode
            boolean ok = true;

            if (extension != null) {
                // Both sides are lower-cased, so matching ignores case. The filter is a plain
                // suffix: pass ".txt" to require the dot, since "txt" also matches "notes.mytxt".
                ok = filename.toLowerCase().endsWith(extension);
            }

            // In file mode directories always pass, so the user can still navigate into them.
            ok |= file.isDirectory();

            return ok;
        }
    }

    /**
     * Makes path the current directory and rebuilds listData: directories first, then files, each
     * group sorted by lower-cased name.
     */
    private void listData(File path) {
        currentDir = path;
        List<FileListAdapter.FileEntry> entries = new ArrayList();
        if (path.exists()) {
            // Add the ".." entry
            if (path.getParentFile() != null) {
                // ".." is a directory entry, so it sorts among directories by name rather than
                // being pinned first.
                entries.add(new FileListAdapter.FileEntry(true, ".."));
            }
            String[] nameList;

            nameList = path.list((dir, filename) -> matchesFilter(dir, filename));
            // A folder that can't be listed gives null: the chooser is then not valid, so its
            // callers show their message instead of the dialog.
            if (nameList == null) {
                valid = false;
                nameList = new String[0];
            }

            // List the fields
            for (String fName : nameList) {
                File file = new File(currentDir, fName);
                entries.add(new FileListAdapter.FileEntry(file.isDirectory(), fName));
            }
        }

        Collections.sort(entries, (ent1, ent2) -> {
            if ((ent1.directory && ent2.directory) || (!ent1.directory && !ent2.directory)) {
                return ent1.name.toLowerCase().compareTo(ent2.name.toLowerCase());
            }

            return (ent1.directory ? -1 : 1);
        });
        listData = entries.toArray(new FileListAdapter.FileEntry[0]);
    }

    private void setExtension(String extension) {
        this.extension = extension;
        if (this.extension != null)
            this.extension = this.extension.toLowerCase();
    }

    public void addFileListener(FileListener listener) {
        fileListeners.add(listener);
    }

    public void setDismissLabel(String label) {
        this.dismissLabel = label;
    }

    /**
     * Shows the selection dialog.
     * Returns the dialog.
     * <p>
     * Depending on the flags set, different buttons will be shown on the dialog:
     * 1) Files: Cancel button only
     * 2) Folders: Current button and Cancel button
     */
    public Dialog buildDialog() {
        // The title shows the full path of currentDir.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        // Create the title text
        dialogBuilder.setTitle(currentDir.getPath());

        // Handle directory mode
        if (directoryMode) {
            dialogBuilder.setPositiveButton("Select directory",
                    (dialog, which) -> onSelectDirectory(dialog, which));
        }

        // Cancel button
        dialogBuilder.setNegativeButton(dismissLabel, (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
        });

        // Create the custom adapter
        FileListAdapter adapter = new FileListAdapter(activity, R.layout.file_dialog_item_layout, listData);
        dialogBuilder.setAdapter(adapter, (dialog, which) -> onItemClicked(dialog, which));

        // show() on the builder already displays the dialog when it returns.
        return dialogBuilder.show();
    }

    public void show() {
        buildDialog().show();
    }
}
