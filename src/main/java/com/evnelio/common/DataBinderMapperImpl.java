/*
 * Supplies the data-binding mapper for this module, which binds none of its own layouts. Both
 * getDataBinder overloads return null after an optional tag check, and collectDependencies hands
 * binding to the base adapters mapper.
 */
package com.evnelio.common;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * This map of layout ids that need a tag is empty. SparseIntArray.get yields 0 for an absent
   * key, so the checks below never find a layout to enforce.
   */
  private static final SparseIntArray tagRequiredLayouts = new SparseIntArray(0);
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    if(tagRequiredLayouts.get(layoutId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if(tagRequiredLayouts.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  /**
   * No layout of this module is bound here, so no tag has a layout id.
   */
  @Override
  public int getLayoutId(String tag) {
    return 0;
  }
  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
