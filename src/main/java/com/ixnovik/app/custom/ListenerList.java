package com.ixnovik.app.custom;

import java.util.ArrayList;
import java.util.List;

/*
 * Class to hold a set of listeners.  Allow iteration over the set of listeners
 */
class ListenerList<L> {
    /**
     * Insertion order is notification order. Duplicates are kept and called once per add.
     */
    private List<L> items = new ArrayList<>();


    // Interface for the iterator
    //-------------------------------------------------------------------------

    public interface Callback<L> {
        void accept(L item);
    }

    //-----------------------------------------------
    // Add a listener to the list
    //-----------------------------------------------

    public void add(L listener) {
        items.add(listener);
    }

    //-----------------------------------------------
    // Run callback on each listener
    //-----------------------------------------------

    public void forEach(Callback<L> act) {
        // Create a copy so we're not affected by changes to listener list while iterating
        ArrayList<L> copy = new ArrayList<L>(items);

        // Use an iterator
        for (L item : copy) {
            // A listener added during this loop is first called on the next forEach.
            act.accept(item);
        }
    }
}
