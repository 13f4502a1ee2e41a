package com.ixnovik.app.database;

import java.util.ArrayList;

/**
 * Search criteria. The three id lists start empty and non-null, and grow as ids are added.
 */
public class SearchFilters {
    public String keyword;
    public String cityName;
    public String stateName;
    public String[] categoryNames;
    public String orderBy;
    public ArrayList<Integer> cuisineIds = new ArrayList<>(10);
    public ArrayList<Integer> serviceTypeIds = new ArrayList<>(10);
    public ArrayList<Integer> paymentIds = new ArrayList<>(10);
}
