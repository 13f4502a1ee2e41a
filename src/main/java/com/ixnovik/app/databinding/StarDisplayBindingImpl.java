/*
 * Binds a rating, an active flag, a clickable flag and a StarDisplay to five star images and a
 * rating label. Each setter stores its value, sets one dirty bit and requests a rebind.
 * executeBindings later takes and clears the bits under the lock, and recomputes only the outputs
 * whose inputs changed; bit 16 forces every output. Star taps reach onItemClick through five
 * indexed listeners, which forward the star number to the current display only while clickable is
 * set.
 */
package com.ixnovik.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ixnovik.app.custom.StarDisplay;
import com.ixnovik.app.ui.listener.IndexedClickListener;
import com.ixnovik.app.util.AppUtils;

import java.text.DecimalFormat;

public class StarDisplayBindingImpl extends StarDisplayBinding implements IndexedClickListener.ClickCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root layout taken from bindings[0]; it is used only to clear its tag in the constructor.
     */
    private final LinearLayout mboundView0;
    /**
     * Final, so each pass in which clickable changes reattaches the same listener objects to their
     * stars.
     */
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback5;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback1;
    // Dirty bits: 1 rating, 2 active, 4 clickable, 8 display, 16 everything
    private long mDirtyFlags;

    /**
     * As in every setter, the field is written before the dirty bit is set, so the pass that
     * follows reads the new value. Bit 8 makes that pass redo the tints and the label color.
     */
    @Override
    public void setDisplay(StarDisplay Display) {
        this.display = Display;
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Bit 1 matches masks 17 and 25, so the next pass redraws the star images, the label text and
     * the tints, but not the click state, visibility or label color.
     */
    @Override
    public void setRating(float Rating) {
        this.rating = Rating;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    /**
     * Bit 2 matches only mask 18, so the next pass changes only the label's visibility.
     */
    @Override
    public void setActive(boolean Active) {
        this.active = Active;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    /**
     * Replaces the flags rather than ORing into them: 16 is inside every mask executeBindings
     * tests (17, 18, 20, 24, 25), so all outputs are recomputed.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The same ids as the setters notify: clickable 1, display 2, rating 3, active 4.
        boolean variableSet = true;
        if (1 == variableId) {
            setClickable((boolean) variable);
        } else if (2 == variableId) {
            setDisplay((StarDisplay) variable);
        } else if (3 == variableId) {
            setRating((float) variable);
        } else if (4 == variableId) {
            setActive((boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound (local field count 0).
        return false;
    }

    /**
     * Reads clickable and display at tap time rather than from the last binding pass. Clearing
     * clickable therefore stops selection at once, and a null display ignores taps. Example: a tap
     * on the third star carries index 3 and calls selectRating(3). Positions outside 1 to 5 do
     * nothing.
     */
    @Override
    public final void onItemClick(int position, View view) {
        switch (position) {
            case 1: {
                boolean Clickable = this.clickable;
                StarDisplay Display = this.display;

                /* on binding StarDisplay#selectRating(1) */
                if (Clickable) {
                    if (Display != null) {
                        Display.selectRating(1);
                    }
                }
                break;
            }
            case 2: {
                boolean Clickable = this.clickable;
                StarDisplay Display = this.display;

                /* on binding StarDisplay#selectRating(2) */
                if (Clickable) {
                    if (Display != null) {
                        Display.selectRating(2);
                    }
                }
                break;
            }
            case 3: {
                boolean Clickable = this.clickable;
                StarDisplay Display = this.display;

                /* on binding StarDisplay#selectRating(3) */
                if (Clickable) {
                    if (Display != null) {
                        Display.selectRating(3);
                    }
                }
                break;
            }
            case 4: {
                boolean Clickable = this.clickable;
                StarDisplay Display = this.display;

                /* on binding StarDisplay#selectRating(4) */
                if (Clickable) {
                    if (Display != null) {
                        Display.selectRating(4);
                    }
                }
                break;
            }
            case 5: {
                boolean Clickable = this.clickable;
                StarDisplay Display = this.display;

                /* on binding StarDisplay#selectRating(5) */
                if (Clickable) {
                    if (Display != null) {
                        Display.selectRating(5);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        // A default is written to a view only if display is null (tints and label color become 0)
        // or the format is null (the label text becomes null). In every other case each value is
        // applied under the same mask that computed it.
        DecimalFormat ratingFormat = null;
        int starDrawableFor5 = 0;
        int starDrawableFor1 = 0;
        int starDrawableFor4 = 0;
        int starDrawableFor2 = 0;
        int starDrawableFor3 = 0;
        int starColorFor1 = 0;
        int starColorFor4 = 0;
        int starColorFor5 = 0;
        int starColorFor3 = 0;
        int starColorFor2 = 0;
        int colorFor = 0;
        String valueAsCommaSeparatedDecimal = null;
        int visibilityOf = 0;
        long dirtyFlags = 0;
        // Taking and clearing the flags together means that a setter called during this pass
        // leaves its bit for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        float rating = this.rating;
        boolean active = this.active;
        boolean clickable = this.clickable;
        StarDisplay display = this.display;

        // Each mask pairs an input bit with 16: 17 rating, 18 active, 20 clickable, 24 display, 25
        // rating or display.
        if ((dirtyFlags & 17) != 0) {
            ratingFormat = AppUtils.decimalFormat;
            if (ratingFormat != null) {
                valueAsCommaSeparatedDecimal = ratingFormat.format(rating);
            }
        }
        if ((dirtyFlags & 25) != 0) {
            // Drawables depend only on rating, while tints depend on rating and display. Example:
            // setDisplay alone leaves flags at 8; 8&25 is nonzero but 8&17 is zero, so only the
            // five colors are rebuilt.
            if ((dirtyFlags & 17) != 0) {
                starDrawableFor5 = StarDisplay.starDrawableFor(rating, 5);
                starDrawableFor1 = StarDisplay.starDrawableFor(rating, 1);
                starDrawableFor4 = StarDisplay.starDrawableFor(rating, 4);
                starDrawableFor2 = StarDisplay.starDrawableFor(rating, 2);
                starDrawableFor3 = StarDisplay.starDrawableFor(rating, 3);
            }
            if (display != null) {
                starColorFor1 = display.starColorFor(rating, 1);
                starColorFor4 = display.starColorFor(rating, 4);
                starColorFor5 = display.starColorFor(rating, 5);
                starColorFor3 = display.starColorFor(rating, 3);
                starColorFor2 = display.starColorFor(rating, 2);
            }
        }
        if ((dirtyFlags & 24) != 0) {

            if (display != null) {
                // The label color is taken from display with fixed arguments, not from the current
                // rating, so it changes only with display or on a full rebind.
                colorFor = display.colorFor(4.0f, 1);
            }
        }
        if ((dirtyFlags & 18) != 0) {
            visibilityOf = StarDisplay.visibilityOf(active);
        }

        // Focusability and click handling follow the clickable flag together for all five stars.
        if ((dirtyFlags & 20) != 0) {
            this.starOne.setFocusable(clickable);
            ViewBindingAdapter.setOnClick(this.starOne, this.mCallback1, clickable);
            this.starTwo.setFocusable(clickable);
            ViewBindingAdapter.setOnClick(this.starTwo, this.mCallback2, clickable);
            this.starThree.setFocusable(clickable);
            ViewBindingAdapter.setOnClick(this.starThree, this.mCallback3, clickable);
            this.starFour.setFocusable(clickable);
            ViewBindingAdapter.setOnClick(this.starFour, this.mCallback4, clickable);
            this.starFive.setFocusable(clickable);
            ViewBindingAdapter.setOnClick(this.starFive, this.mCallback5, clickable);
        }
        if ((dirtyFlags & 17) != 0) {
            StarDisplay.setStarImage(this.starOne, starDrawableFor1);
            StarDisplay.setStarImage(this.starTwo, starDrawableFor2);
            StarDisplay.setStarImage(this.starThree, starDrawableFor3);
            StarDisplay.setStarImage(this.starFour, starDrawableFor4);
            StarDisplay.setStarImage(this.starFive, starDrawableFor5);

            TextViewBindingAdapter.setText(this.ratingText, valueAsCommaSeparatedDecimal);
        }
        if ((dirtyFlags & 25) != 0) {
            StarDisplay.tintStar(this.starOne, starColorFor1);
            StarDisplay.tintStar(this.starTwo, starColorFor2);
            StarDisplay.tintStar(this.starThree, starColorFor3);
            StarDisplay.tintStar(this.starFour, starColorFor4);
            StarDisplay.tintStar(this.starFive, starColorFor5);
        }
        if ((dirtyFlags & 24) != 0) {

            this.ratingText.setTextColor(colorFor);
        }
        if ((dirtyFlags & 18) != 0) {

            this.ratingText.setVisibility(visibilityOf);
        }
    }

    /**
     * Any bit not yet consumed, including the 16 set by the constructor, counts as pending until
     * executeBindings clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Bit 4 matches only mask 20. Taps already read this field directly, so the new value governs
     * clicks even before the rebind runs.
     */
    @Override
    public void setClickable(boolean Clickable) {
        this.clickable = Clickable;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * mapBindings collects 7 views from the inflated tree: index 0 is the root, 1 is the rating
     * label, and 2 to 6 are stars one to five, cast in that order below.
     */
    public StarDisplayBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private StarDisplayBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[2], (ImageView) bindings[3], (ImageView) bindings[4], (ImageView) bindings[5], (ImageView) bindings[6], (TextView) bindings[1]);
        // Every bit set until invalidateAll replaces it with 16 below.
        this.mDirtyFlags = -1;
        // Clears the view tags once mapBindings has used them to find the views.
        this.starFive.setTag(null);
        this.starFour.setTag(null);
        this.starOne.setTag(null);
        this.starThree.setTag(null);
        this.starTwo.setTag(null);
        this.ratingText.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Each listener carries its star's number, matching the cases 1 to 5 in onItemClick.
        this.mCallback4 = new IndexedClickListener(this, 4);
        this.mCallback2 = new IndexedClickListener(this, 2);
        this.mCallback5 = new IndexedClickListener(this, 5);
        this.mCallback3 = new IndexedClickListener(this, 3);
        this.mCallback1 = new IndexedClickListener(this, 1);
        invalidateAll();
    }
}
