/*
 * Feeds an autocomplete view with medicine suggestions fetched from a remote search call as the
 * user types. The Filter runs performFiltering on a worker thread, where autocomplete makes a
 * blocking Retrofit request and parses the body with Gson. publishResults then swaps in the new
 * list on the UI thread. The adapter keeps its own list and overrides getCount and getItem,
 * because the ArrayAdapter superclass is created without data.
 */
package cm.medicine.reminder.supports.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import cm.medicine.reminder.models.MedicineItem;
import cm.medicine.reminder.supports.NetworkUtil;
import cm.medicine.reminder.supports.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class MedicineAutocompleteAdapter extends ArrayAdapter<MedicineItem.DataBean> {
    /**
     * Backing list the adapter reads. The constructor takes the caller's list, and publishResults
     * replaces it wholesale with each new result list.
     */
    private List<MedicineItem.DataBean> dataBeanList = new ArrayList<>();

    private Context context;

    /**
     * The latest search request, kept so the next filtering pass can cancel it before starting
     * another.
     */
    private Call<ResponseBody> call;

    private LayoutInflater layoutInflater;

    public MedicineAutocompleteAdapter(@NonNull Context context, int resource, List<MedicineItem.DataBean> result) {
        // The superclass gets no list, so its own storage stays empty and the overrides below
        // serve every count and item.
        super(context, resource);
        this.context = context;
        this.dataBeanList = result;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataBeanList.size();
    }

    public MedicineItem.DataBean getSelectedItem(int position) {
        return dataBeanList.get(position);
    }

    @Nullable
    @Override
    public MedicineItem.DataBean getItem(int position) {
        // Past the end, or with no list, a new empty DataBean is returned instead of throwing;
        // position 5 on a three-item list gives an empty bean.
        if(dataBeanList!= null) {
            if (position < dataBeanList.size())
                return dataBeanList.get(position);
            else
                return  new MedicineItem.DataBean();
        }else
            return  new MedicineItem.DataBean();

    }


    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves count at zero and values null, so publishResults keeps
                // the old list and invalidates the view.
                if (constraint != null) {

                    Log.i("TAG", "performFiltering: " + constraint.toString());

                    // Cancels the request kept from the previous pass before a new one replaces it
                    // in the field.
                    if (call != null) {
                        call.cancel();
                    }

                    List<MedicineItem.DataBean> result = autocomplete(constraint.toString());

                    filterResults.values = result;
                    filterResults.count = result.size();
                }

                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced here, on the UI thread, right before the adapter tells so.
                if (results != null && results.values != null) {
                    dataBeanList = (List<MedicineItem.DataBean>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<MedicineItem.DataBean> autocomplete(String text) {
        List<MedicineItem.DataBean> matches = new ArrayList<>();
        // Offline, no request is made and an empty list comes back, which publishResults installs,
        // clearing the suggestions.
        if (!NetworkUtil.isConnected(context)) {
            return new ArrayList<>();
        }
        try {
            call = Utils.Companion.callApi().searchMedicine(text);
            // execute blocks, which is allowed here because performFiltering runs off the UI
            // thread. A failed request, a missing body or unreadable JSON throws and is caught,
            // leaving matches empty.
            String rawjson = call.execute().body().string();
            MedicineItem medicineItem = new Gson().fromJson(rawjson, MedicineItem.class);
            // Data is added only when the response reports success; otherwise the list stays
            // empty.
            if (medicineItem.isSuccess()) {
                matches.addAll(medicineItem.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return matches;
    }
}
