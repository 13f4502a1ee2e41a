/*
 * Five-star rating widget built on a data-binding layout that receives this view through
 * setDisplay. Layout attributes set star colors, the active and clickable flags, star size and
 * margin, and the starting rating. Static helpers map a rating and star number to a drawable or
 * visibility; starColorFor and colorFor choose the tint. selectRating sets the bound rating and
 * notifies the one listener, while setRating only updates the binding.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixnovik.app.R;
import com.ixnovik.app.databinding.StarDisplayBinding;
import com.ixnovik.app.util.AppUtils;

public class StarDisplay extends LinearLayout
{
  StarDisplayBinding binding;
  AppUtils.Consumer<Integer> ratingListener;

  /**
   * Color resource ids, not color values; colorFor resolves them through the context.
   */
  int filledColor;
  int emptyColor;

  public StarDisplay(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initAttributes(attrs);
  }

  private void initAttributes(AttributeSet attrs)
  {
    // attachToRoot is true, so the inflated stars become children of this LinearLayout.
    binding = StarDisplayBinding.inflate(LayoutInflater.from(getContext()), this, true, null);
    binding.setDisplay(this);

    // Boxed so that null means the attribute was not given; the -1 default read below is turned
    // into null.
    Float imageSize = null, starMargin = null;
    boolean active = false, interiorClickable = false;
    float rating = 1f;

    Context context = getContext();

    filledColor = R.color.alamesa_qualification_gold;
    emptyColor = R.color.alamesa_off_star;

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    if (attrs != null)
    {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StarDisplay, 0 , 0);
      filledColor = typedArray.getResourceId(R.styleable.StarDisplay_sd_filledColor, filledColor);
      emptyColor = typedArray.getResourceId(R.styleable.StarDisplay_sd_emptyColor, emptyColor);
      active = typedArray.getBoolean(R.styleable.StarDisplay_sd_active, false);
      interiorClickable = typedArray.getBoolean(R.styleable.StarDisplay_sd_interiorClickable, false);
      imageSize = typedArray.getFloat(R.styleable.StarDisplay_sd_imageSize, -1);
      if (imageSize == -1) imageSize = null;
      starMargin = typedArray.getFloat(R.styleable.StarDisplay_sd_starMargin, -1);
      if (starMargin == -1) starMargin = null;
      rating = typedArray.getFloat(R.styleable.StarDisplay_sd_rating, 1);
      typedArray.recycle();
    }

    // Custom sizing is only applied when both size and margin are set; otherwise the layout's own
    // sizes stay. The text size is 90% of imageSize, e.g. 20 gives 18.
    if (imageSize != null && starMargin != null)
    {
      // imageSize is read in sp and turned into pixels, e.g. 24sp at a scale of 2.0 gives 48
      // pixels; the margin is converted from dp inside applyStarLayout.
      int intImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, imageSize, metrics);
      binding.ratingText.setTextSize(imageSize - imageSize / 10);
      applyStarLayout(binding.starOne, intImageSize, starMargin, metrics);
      applyStarLayout(binding.starTwo, intImageSize, starMargin, metrics);
      applyStarLayout(binding.starThree, intImageSize, starMargin, metrics);
      applyStarLayout(binding.starFour, intImageSize, starMargin, metrics);
      applyStarLayout(binding.starFive, intImageSize, starMargin, metrics);
    }

    binding.setClickable(interiorClickable);
    binding.setActive(active);
    binding.setRating(rating);
  }

  /**
   * size is the star's pixel size; the star is made square with only a left margin.
   */
  private void applyStarLayout(ImageView image, int size, float starMargin, DisplayMetrics metrics)
  {
    LinearLayout.LayoutParams layoutParams = (LayoutParams) image.getLayoutParams();
    layoutParams.height = size;
    layoutParams.width = size;
    layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, starMargin, metrics), 0, 0, 0);
    image.setLayoutParams(layoutParams);
  }

  public static int visibilityOf(boolean visible)
  {
    return visible ? View.VISIBLE : View.GONE;
  }

  /**
   * Example for rating 3.5: star 3 is full (3.5 >= 3), star 4 is half (4 - 3.5 = 0.5 < 1), star 5
   * is an outline (1.5 is not below 1).
   */
  public static int starDrawableFor(Float rating, int star)
  {
    if (rating >= star)
    {
      return R.drawable.ic_star_black_24dp;
    }
    else if (star - rating < 1)
    {
      return R.drawable.ic_star_half_black_24dp;
    }

    return R.drawable.ic_star_border_black_24dp;
  }

  public static void setStarImage(ImageView view, int drawableId)
  {
    view.setImageResource(drawableId);
  }

  /**
   * SRC_IN keeps the drawable's shape and alpha but replaces its color with the resolved color.
   */
  public static void tintStar(ImageView view, int colorResourceId)
  {
    int color = ContextCompat.getColor(view.getContext(), colorResourceId);
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Unlike setRating, this also notifies the listener, passing the whole-star value.
   */
  public void selectRating(int rating)
  {
    setRating(rating);
    if (ratingListener != null)
    {
      ratingListener.accept(rating);
    }
  }

  /**
   * Uses the filled color for full and half stars, the same cases as starDrawableFor; for rating
   * 3.5, stars 1 to 4 are filled and star 5 is empty.
   */
  public int starColorFor(float rating, int star)
  {
    if (rating >= star || star - rating < 1)
    {
      return filledColor;
    }

    return emptyColor;
  }

  public void setRatingListener(AppUtils.Consumer<Integer> ratingListener)
  {
    this.ratingListener = ratingListener;
  }

  /**
   * Sets the same active flag that the sd_active attribute sets at construction.
   */
  public void setStarsVisible(boolean visible)
  {
    binding.setActive(visible);
  }

  public float getRating()
  {
    return binding.getRating();
  }

  public int colorFor(float rating, int star)
  {
    return ContextCompat.getColor(getContext(), starColorFor(rating, star));
  }

  public void setInteriorClickable(boolean clickable)
  {
    binding.setClickable(clickable);
  }

  public void setRating(float rating)
  {
    binding.setRating(rating);
  }

  public StarDisplay(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initAttributes(attrs);
  }
}
