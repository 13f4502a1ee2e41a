package com.ixnovik.app.database;

/**
 * One restaurant as getRestaurantDetails reads it. hasDetails stays false when no row matched.
 * openNow is null when the database has no schedule table or no schedule row for the place.
 */
public class Restaurant {
    public int id = -1;
    public String name;
    /** Street address followed by ", " and the county name. */
    public String address;
    public String[] phones;
    public int cuisineId;
    /** Cuisine names joined with ", ". */
    public String cuisine;
    public int priceRank;
    public String schedule;
    public String description;
    public boolean hasGallery;
    public boolean hasMenu;
    /** Out of service. */
    public boolean hidden;
    public String oofReason;
    public boolean hasLocation;
    public float latitude;
    public float longitude;
    public int offersCount;
    public int commentsCount;
    public int ratingCount;
    public int foodRating;
    public int serviceRating;
    public int atmosphereRating;
    public Boolean openNow;
    public boolean promoted;
    public boolean campaignsDisabled;
    public boolean hasDetails;
}
