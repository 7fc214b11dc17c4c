package cm.medicine.reminder.supports.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Generic RecyclerView adapter over the caller's own list (no copy, so changes the caller makes to
 * its list show after a notify). Every change rebinds all rows, so positions captured in bindView
 * stay current. Rows are inflated from layoutId and the view holder is built by
 * reflection from its (View) constructor; subclasses fill a row in bindView.
 */
public abstract class Adapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final int mLayoutId;
    private final Class<?> mViewHolderClass;
    private final Class<?> mModelClass;
    private final List<T> mData;

    @SuppressWarnings("unchecked")
    public Adapter(int layoutId, Class<?> viewHolderClass, Class<?> modelClass, List<?> data) {
        mLayoutId = layoutId;
        mViewHolderClass = viewHolderClass;
        mModelClass = modelClass;
        mData = (List<T>) data;
    }

    public abstract void bindView(VH holder, T model, int position);

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        try {
            return (VH) mViewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + mViewHolderClass.getName() + " for " + mModelClass.getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindView(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * The list given to the constructor, not a copy.
     */
    public List<T> getmData() {
        return mData;
    }

    public void insertData(int index, T item) {
        mData.add(index, item);
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    public void updateItem(int position, T item) {
        mData.set(position, item);
        notifyDataSetChanged();
    }
}
