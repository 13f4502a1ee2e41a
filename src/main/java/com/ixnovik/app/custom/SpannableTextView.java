/*
 * Text view that passes every text it shows through SpannableFormatter, with per-view formatter
 * state tracking the current text color and line height.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class SpannableTextView extends AppCompatTextView {
  private SpannableFormatter spannableState;

  public SpannableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    // Created lazily because the parent constructor can call setText before this field exists.
    if (spannableState == null) spannableState = new SpannableFormatter();
    spannableState.imageColor = getCurrentTextColor();
    spannableState.imageSize = getLineHeight();
    text = SpannableFormatter.format(text, getContext(), null, spannableState);
    super.setText(text, type);
  }
}
