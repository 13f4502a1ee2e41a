/*
 * Declares the binding for a five-star rating row. It exposes the five star images and the rating
 * label, and keeps the rating, active, clickable and display variables that a concrete subclass
 * writes through the abstract setters. Only getRating is implemented here, returning whatever the
 * last setRating stored.
 */
package com.ixnovik.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.StarDisplay;

public abstract class StarDisplayBinding extends ViewDataBinding {
    public final ImageView starFive;
    public final ImageView starFour;
    public final ImageView starOne;
    public final ImageView starThree;
    public final ImageView starTwo;
    public final TextView ratingText;
    protected float rating;
    protected boolean active;
    protected boolean clickable;
    protected StarDisplay display;

    /**
     * Stars arrive in order one to five, followed by the label; the local field count goes
     * unchanged to the base binding.
     */
    protected StarDisplayBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView starOne, ImageView starTwo, ImageView starThree, ImageView starFour, ImageView starFive, TextView ratingText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.starFive = starFive;
        this.starFour = starFour;
        this.starOne = starOne;
        this.starThree = starThree;
        this.starTwo = starTwo;
        this.ratingText = ratingText;
    }

    public abstract void setRating(float rating);

    public abstract void setActive(boolean active);

    public abstract void setClickable(boolean clickable);

    public abstract void setDisplay(StarDisplay display);

    public float getRating() {
        return this.rating;
    }

    /**
     * Inflates the star layout resource and returns its binding, leaving root and attachToRoot
     * handling to inflateInternal.
     */
    @Deprecated
    public static StarDisplayBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return inflateInternal(inflater, R.layout.start_display, root, attachToRoot, component);
    }
}
