/*
 * Computes how long to delay each view's part of a visibility transition. The delay is based on
 * the view's distance from a chosen edge of the scene root, plus its sideways offset from the
 * transition epicenter. getStartDelay derives screen bounds for the root and picks an epicenter,
 * falling back to the root's center. It scales the distance by the root's width or height, the
 * duration and propagationSpeed. setSide chooses the edge, and both distance and getMaxDistance
 * read it.
 */
package androidx.transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class q extends VisibilityPropagation {
    /**
     * This is the divisor of the delay; a larger value shrinks every delay by the same factor.
     */
    private float propagationSpeed = 3.0f;
    /**
     * The edge used until setSide changes it.
     */
    private int side = Gravity.BOTTOM;

    // Distance from the view to the edge it moves toward, plus its offset from the epicenter along that edge.
    private int distance(View view, int viewX, int viewY, int epicenterX, int epicenterY, int left, int top, int right, int bottom) {
        int gravity = this.side;
        int side = gravity;
        // START and END depend on layout direction. When getLayoutDirection(view) is RTL, they resolve to RIGHT
        // and LEFT instead.
        if (gravity == Gravity.START) {
            boolean isRtl = false;
            if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                isRtl = true;
            }
            if (isRtl) {
                side = Gravity.RIGHT;
            } else {
                side = Gravity.LEFT;
            }
        } else if (gravity == Gravity.END) {
            boolean isRtl = false;
            if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                isRtl = true;
            }
            if (isRtl) {
                side = Gravity.LEFT;
            } else {
                side = Gravity.RIGHT;
            }
        }
        // For example, with left 0, right 1000, viewX 200, epicenterY 500 and viewY 300, LEFT
        // gives 800 + 200 = 1000.
        if (side == Gravity.LEFT) {
            return right - viewX + Math.abs(epicenterY - viewY);
        }
        if (side == Gravity.RIGHT) {
            return viewX - left + Math.abs(epicenterY - viewY);
        }
        if (side == Gravity.TOP) {
            return bottom - viewY + Math.abs(epicenterX - viewX);
        }
        if (side == Gravity.BOTTOM) {
            return viewY - top + Math.abs(epicenterX - viewX);
        }
        // A side value that is none of the six handled gravities yields distance 0, so the delay
        // is 0.
        return 0;
    }

    /**
     * Horizontal sides, including START and END, normalize by width; every other value falls
     * through to height.
     */
    private int getMaxDistance(ViewGroup sceneRoot) {
        int gravity = this.side;
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT || gravity == Gravity.START || gravity == Gravity.END) {
            return sceneRoot.getWidth();
        }
        return sceneRoot.getHeight();
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        TransitionValues values;
        int epicenterCenterX;
        int epicenterCenterY;
        if (startValues == null && endValues == null) {
            return 0;
        }
        // This stays -1 unless end values exist and getViewVisibility(startValues) is nonzero. The sign is applied
        // to the delay.
        int direction = -1;
        Rect epicenter = transition.getEpicenter();
        // Choosing end values flips direction to +1, giving a positive delay; otherwise start
        // values are used and the delay comes out negative.
        if (endValues != null && getViewVisibility(startValues) != 0) {
            values = endValues;
            direction = 1;
        } else {
            values = startValues;
        }
        int viewCenterX = getViewX(values);
        int viewCenterY = getViewY(values);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // The root's screen position is shifted by its current translation, rounded to whole
        // pixels, so its bounds match where it is drawn.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();
        if (epicenter != null) {
            epicenterCenterX = epicenter.centerX();
            epicenterCenterY = epicenter.centerY();
        } else {
            // With no epicenter, the center of the root's bounds is used, e.g. (0 + 1000) / 2 =
            // 500.
            epicenterCenterX = (left + right) / 2;
            epicenterCenterY = (top + bottom) / 2;
        }
        // Because the offset from the epicenter is added, the distance can exceed the width or
        // height, so the fraction may be above 1.
        float fraction = ((float) distance(sceneRoot, viewCenterX, viewCenterY, epicenterCenterX, epicenterCenterY, left, top, right, bottom)) / ((float) getMaxDistance(sceneRoot));
        long duration = transition.getDuration();
        // A negative duration is treated as 300 before scaling.
        if (duration < 0) {
            duration = 300;
        }
        // Example: duration 300, propagation speed 3, fraction 0.5 and direction -1 give -300 / 3 * 0.5 = -50.
        return Math.round(((float) (((long) direction) * duration)) / this.propagationSpeed * fraction);
    }

    /**
     * Any int is stored unchecked; it takes effect on the next getStartDelay call.
     */
    public void setSide(int gravity) {
        this.side = gravity;
    }
}
