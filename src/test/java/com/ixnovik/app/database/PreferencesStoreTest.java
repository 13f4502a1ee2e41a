package com.ixnovik.app.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {

    @Test
    public void savedPlacesListKeepsItsItemsAndDropsARemovedOne() {
        PreferencesStore lists = new PreferencesStore(RuntimeEnvironment.getApplication(), "places");
        lists.putIntList("favourites", new ArrayList<>(Arrays.asList(4, 17, 9)));
        lists.removeInt("favourites", 17);

        assertEquals(Arrays.asList(4, 9),
                new PreferencesStore(RuntimeEnvironment.getApplication(), "places").getIntList("favourites"));
        assertEquals(0, lists.getIntList("visited").size());
    }
}
