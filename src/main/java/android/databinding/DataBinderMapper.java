package android.databinding;

import android.view.View;

/**
 * The mapper that the data binding library (1.3.1) creates by name and reads TARGET_MIN_SDK from;
 * it hands each call on to the app's DataBinderMapperImpl, created on first use (creating it
 * here in a field initializer would recurse, as the Impl is a DataBinderMapper too).
 */
public class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
    private DataBinderMapper impl;

    public DataBinderMapper() {
    }

    private DataBinderMapper impl() {
        if (impl == null) {
            impl = new DataBinderMapperImpl();
        }
        return impl;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return impl().getDataBinder(component, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return impl().getDataBinder(component, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return impl().getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return impl().convertBrIdToString(id);
    }
}
