/*
 * Tab strip that loads a light Roboto font from the app's assets when constructed and applies it
 * to the text views of each tab as it is added, with a helper that replaces a tab's label text
 * later.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

public class FontTabLayout extends TabLayout
{
  private Typeface typeface;

  public FontTabLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    loadTypeface();
  }

  private void loadTypeface()
  {
    typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
  }

  @Override public void addTab(Tab tab, boolean setSelected)
  {
    super.addTab(tab, setSelected);
    // Child 0 of the TabLayout holds the tab views in position order; every TextView directly
    // inside the new tab gets the font.
    ViewGroup vg = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
    int tabChildCount = vg.getChildCount();
    for (int i = 0; i < tabChildCount; i++) {
      View tabViewChild = vg.getChildAt(i);
      if (tabViewChild instanceof TextView)
      {
        ((TextView)tabViewChild).setTypeface(typeface, Typeface.NORMAL);
      }
    }
  }

  public void setTabText(int position, String text)
  {
    // Same position lookup as addTab, so position must be an existing tab index; every TextView
    // directly in that tab receives the text.
    ViewGroup vg = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(position);
    int tabChildCount = vg.getChildCount();
    for (int i = 0; i < tabChildCount; i++) {
      View tabViewChild = vg.getChildAt(i);
      if (tabViewChild instanceof TextView)
      {
        ((TextView)tabViewChild).setText(text);
      }
    }
  }

  public FontTabLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    loadTypeface();
  }

}
