package com.ixnovik.app.database;

import java.util.ArrayList;

/**
 * A restaurant's contact details, as RestaurantDatabase.getRestaurantContact reads them: its web
 * page, its e-mail addresses, its group and the ids of its payment types, service types and place
 * options. The three id lists start empty and non-null, and grow as ids are added.
 */
public class SearchFilters {
    public String website;
    /** The e-mail column as stored: one address, or several separated by commas. */
    public String email;
    /** The first address of email. */
    public String recipient;
    /** The further addresses of email, or null when it holds one. */
    public String[] ccRecipients;
    public String groupName;
    public ArrayList<Integer> paymentTypeIds = new ArrayList<>(10);
    public ArrayList<Integer> serviceTypeIds = new ArrayList<>(10);
    public ArrayList<Integer> placeOptionIds = new ArrayList<>(10);
}
