/*
 * Describes one downloadable update, filled from key-value text by its parser base. apply stores
 * each recognized key, and isReservedKey reports whether a key has already been set. validate
 * turns the url into a Uri and requires it together with a version. After parsing, updateZipFlag
 * derives whether the payload is zipped. addFile and deleteFiles track the local files written for
 * the update.
 */
package com.ixnovik.app.utils.updater;

import android.net.Uri;

import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.PreferenceParser;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class UpdateFile extends PreferenceParser {
    /**
     * Boxed so that null means the key was never given.
     */
    public Long version, compressedSize, uncompressedSize;
    public String md5, localPath;
    public Uri uri;
    protected String url;
    /**
     * forComments and downloaded start false from the constructor; zipped stays null until it is
     * parsed or derived.
     */
    public Boolean forComments, zipped, downloaded;
    public List<String> files = new ArrayList<>();

    @Override
    protected String[] getDefaultKeys() {
        return new String[] { "version", "url" };
    }

    @Override
    protected boolean validate() {
        // A url that fails URI parsing leaves uri as it was, so validation fails unless uri was
        // already set.
        if(this.url != null) {
            try {
                URI uri = new URI(this.url);
                this.uri = Uri.parse(uri.toString());
            } catch (URISyntaxException e)
            {
            }
        }
        return this.uri != null && this.version != null;
    }

    public UpdateFile()
    {
        this(false);
    }

    @Override
    protected boolean isReservedKey(String key) {
        switch (key) {
            case "compressedSize": return compressedSize != null;
            case "version": return version != null;
            case "md5": return md5 != null;
            case "url": return url != null;
            case "uncompressedSize": return uncompressedSize != null;
            case "isZipped": return zipped != null;
        }
        return false;
    }

    @Override
    protected void apply(String key, String value) {
        switch (key) {
            // Long.valueOf throws NumberFormatException on text that is not a whole number, such
            // as "abc".
            case "compressedSize": compressedSize=Long.valueOf(value); break;
            case "version": version=Long.valueOf(value); break;
            case "md5": md5=value; break;
            case "url": url=value; break;
            case "uncompressedSize": uncompressedSize=Long.valueOf(value); break;
            case "isZipped": this.zipped=Boolean.valueOf(value); break;
        }
    }

    /**
     * Valid and newer than the installed database, or for comments than the imported comments.
     */
    public boolean isUpdateAvailable() {
        // isValid is checked first, so a null version is never unboxed; e.g. version 5 against an
        // installed 4 gives true, and 4 against 4 gives false.
        long installed = Boolean.TRUE.equals(forComments) ? AppPreferences.getDbUpdateInfo().versionDate
                : AppPreferences.getDbVersionDate();
        return isValid() && version > installed;
    }

    public void setVersionInfo(String info) {
        parse(info);
        updateZipFlag();
    }

    public void updateZipFlag() {
        if(zipped != null)
            return;
        // An explicit isZipped key wins; otherwise a .zip url or any compressedSize marks the
        // update as zipped, e.g. a .db url with compressedSize 1200 gives true.
        zipped = (url != null && url.endsWith(".zip") || compressedSize != null);
    }

    public void addFile(String path) {
        this.files.add(path);
        // localPath always points at the most recently added file.
        this.localPath = path;
    }

    public void deleteFiles() {
        for(String path : files) {
            new File(path).delete();
            // Also deletes the companion -journal file next to each path; results of both deletes
            // are ignored.
            new File(path + "-journal").delete();
        }
        files.clear();
    }

    /**
     * The public constructor passes false, so an instance starts not valid until parsing validates
     * it.
     */
    protected UpdateFile(boolean valid) {
        super();
        this.valid = valid;
        forComments = downloaded = false;
    }

}
