/*
 * Button that passes every text it shows through SpannableFormatter, using formatter state kept
 * per button whose image color and size follow the button's current text color and line height.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

public class SpannableButton extends AppCompatButton {
  private SpannableFormatter spannableState;

  public SpannableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    // Created lazily because TextView's constructor can call setText before this subclass's fields
    // are set. Color and size are re-read on each call so images match the current text style.
    if (spannableState == null) spannableState = new SpannableFormatter();
    spannableState.imageColor = getCurrentTextColor();
    spannableState.imageSize = getLineHeight();
    text = SpannableFormatter.format(text, getContext(), null, spannableState);
    super.setText(text, type);
  }

  public SpannableButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
