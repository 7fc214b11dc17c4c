package cm.medicine.reminder.models;

import java.util.List;

/**
 * Reply of get_medicine_list, e.g. {"success": true, "data": [{"id": "12", "name": "Paracetamol"}]}.
 * The autocomplete list shows each DataBean through toString(), and a picked item's text becomes
 * the medicine name, so toString() returns the name.
 */
public class MedicineItem {

    private boolean success;
    private List<DataBean> data;

    public boolean isSuccess() {
        return success;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String name;

        public DataBean() {
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
