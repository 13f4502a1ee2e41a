/*
 * ScrollView that reports each scroll offset change to at most one listener, passing new and old x
 * and y in pixels after the parent has handled the change.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
  /**
   * Setting a new listener replaces the old one; null stops callbacks.
   */
  private ScrollViewListener scrollListener = null;

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    // The parent is updated first, so the listener sees the view already at its new offset.
    super.onScrollChanged(x, y, oldX, oldY);
    if (scrollListener != null)
    {
      scrollListener.onScrolled(this, x, y, oldX, oldY);
    }
  }

  public void setScrollViewListener(ScrollViewListener scrollViewListener) {
    this.scrollListener = scrollViewListener;
  }

  public interface ScrollViewListener
  {
    void onScrolled(ObservableScrollView scrollView, int newX, int newY, int oldX, int oldY);
  }

}
