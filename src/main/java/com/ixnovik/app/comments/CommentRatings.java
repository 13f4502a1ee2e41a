/*
 * Holds the three category scores (food, service, environment) of one comment for Gson, each
 * starting at 1; the id field is marked SerializeSkip.
 */
package com.ixnovik.app.comments;

import com.ixnovik.app.gson.exclusion.SerializeSkip;
import com.google.gson.annotations.SerializedName;

public class CommentRatings
{
  @SerializedName("id")
  @SerializeSkip
  public long commentId = -1;

  @SerializedName("food")
  public int food = 1;

  @SerializedName("service")
  public int service = 1;

  @SerializedName("environment")
  public int environment = 1;
}
