/*
 * SwipeLayout that lets one listener see every touch event it receives before the swipe handling
 * runs, without changing whether the event is consumed.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.daimajia.swipe.SwipeLayout;

public class TapSwipeLayout extends SwipeLayout
{
  public interface TouchEventListener
  {
    void onTouchEvent(MotionEvent event);
  }

  TouchEventListener touchListener;

  public TapSwipeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override public boolean onTouchEvent(MotionEvent motionEvent)
  {
    if (touchListener != null)
    {
      touchListener.onTouchEvent(motionEvent);
    }
    // The listener cannot consume the event; the return value always comes from the swipe layout.
    return super.onTouchEvent(motionEvent);
  }

  public void setOnTouchEventListener(TouchEventListener touchListener)
  {
    this.touchListener = touchListener;
  }

  public TapSwipeLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
}
