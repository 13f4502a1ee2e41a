/*
 * Drives FileChooserDialog inside a plain activity. The first test builds a temporary folder and
 * expects ".." first, then the folder, then only the files ending in ".db", in either case. It
 * then opens the folder and picks a file, which reaches the listener as a File. The second test
 * shows that a folder whose listing comes back null marks the chooser as not valid.
 */
package com.ixnovik.app.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserDialogTest {

    /**
     * Collects the name of every adapter entry in list order, ".." included.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileListAdapter.FileEntry) list.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void listsFoldersThenDatabaseFilesAndAnswersThePickedFile() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File dir = Files.createTempDirectory("chooser").toFile();
        new File(dir, "Zeta").mkdir();
        new File(dir, "Zeta/inner.db").createNewFile();
        new File(dir, "alamesa.db").createNewFile();
        new File(dir, "COPIA.DB").createNewFile();
        // notes.txt does not end in ".db", so it must not appear among the rows.
        new File(dir, "notes.txt").createNewFile();
        List<File> picked = new ArrayList<>();

        FileChooserDialog chooser = new FileChooserDialog(activity, dir, ".db");
        assertTrue(chooser.valid);
        // Each picked file is added to the list, so the test can see what the chooser answered.
        chooser.addFileListener(picked::add);
        chooser.show();
        // Runs the posted work, so the dialog and its list are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Upper-case COPIA.DB is listed as well, so the extension is matched regardless of case.
        assertEquals(List.of("..", "Zeta", "alamesa.db", "COPIA.DB"), rows(list));

        // into the folder, then pick the file there
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(List.of("..", "inner.db"), rows(list));
        // Row 1 is now inner.db, and picking a file passes it to the listener instead of opening
        // it.
        list.performItemClick(null, 1, 1);

        assertEquals(List.of(new File(dir, "Zeta/inner.db")), picked);
    }

    @Test
    public void aFolderThatCannotBeListedMakesTheChooserInvalid() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File unreadable = new File(Files.createTempDirectory("chooser").toFile().getPath()) {
            @Override
            public String[] list(FilenameFilter filter) {
                return null; // what File.list answers for a folder without read access
            }
        };

        // When the listing comes back null, valid is false and the chooser cannot be used.
        assertFalse(new FileChooserDialog(activity, unreadable, ".db").valid);
    }
}
