/*
 * Stand-in for the novoda download manager (stubs/, see README): the library isn't served, so this
 * folder holds a small working replacement with the members the app calls. The directory under which
 * a batch's files are saved.
 */
package com.novoda.downloadmanager;

public interface StorageRoot {

    String path();
}
