/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (stubs/, see README; com.daimajia.swipe:library,
 * not served here): a small working replacement with the members the app calls. The last child is
 * the surface, the first child the bottom view laid out at the right edge (layout_gravity="end").
 * Dragging the surface to the left uncovers the bottom view; on release it opens when dragged past
 * half the bottom view's width, and closes otherwise. Moves are applied at once, without animation.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private final int touchSlop;
    /** 0 when closed, minus the bottom view's width when open. */
    private int offset = 0;
    private float downX, downY;
    private long downTime;
    private int downOffset;
    private boolean dragging = false;

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library's SwipeLayout, which reads its drag edge and show mode from SwipeLayout
     * XML attributes, this stub takes nothing from attrs beyond passing them to FrameLayout. A
     * show mode set in a layout file is ignored here, and only setShowMode changes it.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void close(boolean smooth) {
        moveTo(0);
    }

    private View surfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View bottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int dragDistance() {
        View bottom = bottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    private void applyOffset() {
        View surface = surfaceView();
        if (surface != null)
            surface.setTranslationX(offset);
        View bottom = bottomView();
        if (bottom != null)
            bottom.setTranslationX(showMode == ShowMode.PullOut ? dragDistance() + offset : 0);
    }

    private void moveTo(int target) {
        int distance = dragDistance();
        target = Math.max(-distance, Math.min(0, target));
        int old = offset;
        if (target == old)
            return;
        if (old == 0) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onStartOpen(this);
        } else if (old == -distance) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onStartClose(this);
        }
        offset = target;
        applyOffset();
        for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onUpdate(this, offset, 0);
        if (offset == 0) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onClose(this);
        } else if (offset == -distance) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onOpen(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return isHorizontalDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || isHorizontalDrag(ev)) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                    moveTo(downOffset + (int) (ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float seconds = Math.max(1, ev.getEventTime() - downTime) / 1000f;
                    for (SwipeListener l : new ArrayList<>(swipeListeners))
                        l.onHandRelease(this, (ev.getX() - downX) / seconds, (ev.getY() - downY) / seconds);
                    moveTo(offset < -dragDistance() / 2 ? -dragDistance() : 0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTime = ev.getEventTime();
        downOffset = offset;
        dragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }
}
