/*
 * Plain data record for one restaurant comment, used both as the JSON shape and as the row model
 * of the local comment table. SerializedName fixes each JSON key, and the custom exclusion
 * annotations mark the fields that the project's Gson setup handles apart.
 */
package com.ixnovik.app.comments;

import com.ixnovik.app.accounts.UserAccount;
import com.ixnovik.app.gson.exclusion.SerializeSkip;
import com.ixnovik.app.gson.exclusion.SkipGsonField;
import com.google.gson.annotations.SerializedName;

public class Comment {

    public static final transient @SkipGsonField String[] TAGS = {"review", "app", "android"};

    public @SerializeSkip @SerializedName("id") long commentId;

    public @SerializeSkip @SerializedName("thread_id") String threadId;

    public @SkipGsonField long restaurantId;

    public @SkipGsonField String restaurantName;

    public @SkipGsonField int sent;

    public @SkipGsonField UserAccount account;

    public @SkipGsonField String owner;

    public @SerializedName("content") String content;

    public @SerializedName("rating") CommentRatings rating;

    public @SerializeSkip @SerializedName("rating_id") long ratingId;

    public @SerializeSkip @SerializedName("created") String createdAt;

    /**
     * Mean of the three sub-scores as a float: food 4, service 5 and environment 3 give 12 / 3.0f
     * = 4.0. The rating must be non-null.
     */
    public final float getAverageRating() {
        return ((rating.food + rating.service + rating.environment) / 3.0f);
    }
}
