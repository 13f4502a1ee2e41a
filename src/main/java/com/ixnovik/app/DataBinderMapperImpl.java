package com.ixnovik.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.d;
import androidx.databinding.e;

import com.ixnovik.app.databinding.StarDisplayBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends d {
  private static final int LAYOUT_STARTDISPLAY = 1;

  /**
   * Maps layout resource ids to local constants. get returns 0 for unknown ids, which is why the
   * checks use > 0.
   */
  private static final SparseIntArray layoutIds = 
      new SparseIntArray(1);
  static {
    layoutIds.put(com.ixnovik.app.R.layout.start_display, 
        LAYOUT_STARTDISPLAY);
  }
  @Override

  public List<d> a(){
    ArrayList<d> result = new ArrayList<d>(1);
    // Bindings from the base adapters module are resolved through this dependent mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override

  public ViewDataBinding b(e bindingComponent, View view,
                                                      int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);

    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_STARTDISPLAY: {
          // Only this exact root tag is accepted. Any other tag throws.
          if("layout/start_display_0".equals(tag)) {
            return new StarDisplayBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for start_display is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override

  public ViewDataBinding c(e bindingComponent, View[] views,

                                                      int layoutId) {

    // This method always returns null. For a known layout, it only checks that the first view has
    // a tag.
    if(views == null || views.length == 0) {
      return null;
    }

    final Object tag = views[0].getTag();
    if(layoutIds.get(layoutId) > 0) {

      if(tag == null) {

        throw new RuntimeException("view must have a tag");

      }
    }

    return null;
  }

}
