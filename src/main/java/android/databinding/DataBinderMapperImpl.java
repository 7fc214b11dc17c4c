/*
 * Picks the generated binding class for a layout id by checking that the root view's tag names
 * that layout's first variant. getLayoutId does the reverse lookup, from a tag string to a layout
 * id. Unknown layouts give null or 0, but a known layout with a missing or wrong tag throws.
 */
package android.databinding;

import android.view.View;

import cm.medicine.reminder.databinding.ToolbarBinding;
import cm.medicine.reminder.databinding.ToolbarMainBinding;

class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Layout ids that match neither case skip both branches and reach the null return at the end.
    switch(layoutId) {
      case  cm.medicine.reminder.R.layout.toolbar:{
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        // The hash switch only narrows the choice and equals confirms it, so a colliding but
        // different tag drops out of the switch to the exception below.
        switch(tag.hashCode()) {
          case 519370695: {
            if(tag.equals("layout/toolbar_0")) {
              return new ToolbarBinding(component, view);
            }
          }
        }
        throw new IllegalArgumentException("The tag for toolbar is invalid. Received: " + tag);
      }
      case  cm.medicine.reminder.R.layout.toolbar_main:{
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        switch(tag.hashCode()) {
          case 1472312819: {
            if(tag.equals("layout/toolbar_main_0")) {
              return new ToolbarMainBinding(component, view);
            }
          }
        }
        throw new IllegalArgumentException("The tag for toolbar_main is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Multi-view roots are not handled, so every call returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unrecognised tag both map to 0, meaning no layout.
    if (tag == null) {
      return 0;
    }
    switch(tag.hashCode()) {
      case 519370695: {
        if(tag.equals("layout/toolbar_0")) {
            return  cm.medicine.reminder.R.layout.toolbar;
        }
        break;
      }
      case 1472312819: {
        if(tag.equals("layout/toolbar_main_0")) {
            return  cm.medicine.reminder.R.layout.toolbar_main;
        }
        break;
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The table holds only index 0, which matches BR._all, so any other id, including a negative
    // one, returns null.
    if (localId >= 0 && localId < InnerBrLookup.sKeys.length) {
      return InnerBrLookup.sKeys[localId];
    }
    return null;
  }

  private static class InnerBrLookup {
    static String[] sKeys = new String[] {
      "_all"};
  }
}
