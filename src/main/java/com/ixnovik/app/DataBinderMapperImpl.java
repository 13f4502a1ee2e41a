/*
 * Maps layout resource ids and layout tags to data-binding classes, and binding ids to property
 * names. start_display is the only layout registered; a view inflated from it must carry the exact
 * tag layout/start_display_0 to get a StarDisplayBindingImpl. Layouts not registered here yield
 * null or 0, and collectDependencies adds the library's base mapper.
 */
package com.ixnovik.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import com.ixnovik.app.databinding.StarDisplayBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_STARTDISPLAY = 1;

  /**
   * A layout id missing from this map reads as 0, which getDataBinder treats as not handled.
   */
  private static final SparseIntArray layoutIds = 
      new SparseIntArray(1);
  static {
    layoutIds.put(com.ixnovik.app.R.layout.start_display, 
        LAYOUT_STARTDISPLAY);
  }
  @Override

  public List<DataBinderMapper> collectDependencies(){
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
                                                      int layoutId) {
    // For example, R.layout.start_display maps to 1, and any other id gives 0 and falls through to
    // return null.
    int localizedLayoutId = layoutIds.get(layoutId);

    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_STARTDISPLAY: {
          // The tag must match exactly; a tag from a different configuration or layout throws
          // instead of returning null.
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

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,

                                                      int layoutId) {

    if(views == null || views.length == 0) {
      return null;
    }

    final Object tag = views[0].getTag();
    // Only the first view's tag is checked, and this method returns null for every layout id.
    if(layoutIds.get(layoutId) > 0) {

      if(tag == null) {

        throw new RuntimeException("view must have a tag");

      }
    }

    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unknown tags give 0, the same value used for an unregistered layout.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids outside 0 to 4.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * The ids StarDisplayBindingImpl notifies: clickable 1, display 2, rating 3, active 4.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "clickable");
      sKeys.put(2, "display");
      sKeys.put(3, "rating");
      sKeys.put(4, "active");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      // The key is the same tag string that getDataBinder requires on the root view.
      sKeys.put("layout/start_display_0", com.ixnovik.app.R.layout.start_display);
    }
  }
}
