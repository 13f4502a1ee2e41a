/*
 * Turns a view click into a callback that also gets the position fixed when the listener was made,
 * so one callback can serve many items and still tell them apart.
 */
package com.ixnovik.app.ui.listener;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {

  public interface ClickCallback {
    void onItemClick(int position, View view);
  }

  final ClickCallback listener;
  final int position;

  public IndexedClickListener(ClickCallback listener, int position) {
    this.listener = listener;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    listener.onItemClick(position, view);
  }
}
