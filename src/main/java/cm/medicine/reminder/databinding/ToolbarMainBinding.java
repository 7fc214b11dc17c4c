/*
 * Binds the main toolbar layout's views to typed fields: the root Toolbar, a menu container, an
 * image view and a title text view, which mapBindings locates by id. The inflate overloads inflate
 * the main toolbar layout, either through DataBindingUtil or directly followed by bind. bind
 * rejects a view whose root tag belongs to another layout. Because no binding variables exist,
 * executeBindings only resets the dirty flags that invalidateAll sets.
 */
package cm.medicine.reminder.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cm.medicine.reminder.alarm.R;

public class ToolbarMainBinding extends ViewDataBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Assigns each view id its slot in the mapBindings result. Slot 0 is reserved for the
        // root, so these take 1 to 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.menu_home, 1);
        sViewsWithIds.put(R.id.imageView_home, 2);
        sViewsWithIds.put(R.id.title_home, 3);
    }

    @NonNull
    public final ImageView imageViewHome;
    @NonNull
    public final LinearLayout menuHome;
    @NonNull
    public final AppCompatTextView titleHome;
    @NonNull
    public final Toolbar toolbarHome;
    /**
     * Starts at -1, meaning all dirty. invalidateAll sets it to 1, and executeBindings clears it
     * to 0.
     */
    private long mDirtyFlags = -1L;

    public ToolbarMainBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Four slots: the root toolbar in slot 0 and the three id-mapped views in slots 1 to 3,
        // matching the casts below.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.imageViewHome = (ImageView) bindings[2];
        this.menuHome = (LinearLayout) bindings[1];
        this.titleHome = (AppCompatTextView) bindings[3];
        this.toolbarHome = (Toolbar) bindings[0];
        // Clears the layout tag on the root after matching. setRootTag then associates this
        // binding with the root view.
        this.toolbarHome.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Delegates to DataBindingUtil, which attaches the inflated view to root when attachToRoot
        // is true.
        return DataBindingUtil.<ToolbarMainBinding>inflate(inflater, cm.medicine.reminder.R.layout.toolbar_main, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolbarMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, so no parent layout parameters apply. bind then verifies the
        // tag.
        return bind(inflater.inflate(cm.medicine.reminder.R.layout.toolbar_main, null, false), bindingComponent);
    }

    @NonNull
    public static ToolbarMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolbarMainBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws RuntimeException unless the view carries this layout's tag, so a view from
        // another layout cannot be wrapped.
        if (!"layout/toolbar_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ToolbarMainBinding(bindingComponent, view);
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets the one flag bit under the lock and schedules a rebind outside it.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports pending work until executeBindings has cleared the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any id and stores nothing; this binding has no variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only takes and clears the flags under the lock; nothing else needs applying.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
