/*
 * ViewPager whose swiping is off until setPagingEnabled(true); while off, both touch hooks return
 * false without calling the parent, so drags never move pages, while page changes made in code are
 * untouched.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewPager extends ViewPager
{
  private boolean pagingEnabled = false;

  public NoSwipeViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // The && short-circuit keeps the parent from seeing the event at all while paging is disabled.
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }

  @Override public boolean onTouchEvent(MotionEvent event)
  {
    return pagingEnabled && super.onTouchEvent(event);
  }

  public void setPagingEnabled(boolean enabled)
  {
    this.pagingEnabled = enabled;
  }
}
