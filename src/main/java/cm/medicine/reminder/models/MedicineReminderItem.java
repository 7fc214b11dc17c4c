/*
 * Holds the reply in plain objects: every field has only a getter, so values come only from
 * parsing the JSON, and field names match its keys. Each DataBean is one medicine, and its
 * TimeBean list holds that medicine's times, which all share the DataBean's weekday flags and
 * dosing.
 */
package cm.medicine.reminder.models;

import java.util.List;

/**
 * Reply of get_user_reminder_medication_list: one DataBean per medicine of the user, each with its
 * reminder times. The getters keep the JSON keys' snake_case names. Weekday flags, dosage and
 * notify_me_when arrive as integer strings ("0"/"1", "2").
 */
public class MedicineReminderItem {

    /**
     * The server's outcome flag; check it before reading data.
     */
    private boolean success;
    private List<DataBean> data;

    public boolean isSuccess() {
        return success;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The server's id for this medicine of the user, apart from medicine_id, the catalogue
         * entry.
         */
        private String user_medicine_id;
        private String reminder_id;
        private String medicine_id;
        private String medicine_name;
        private String when_medicine;
        private String inventory;
        private String note;
        private String type;
        private String unit;
        /**
         * Integer strings such as "2"; they need parsing wherever an int is wanted.
         */
        private String dosage;
        private String notify_me_when;
        /**
         * Each day is "0" or "1" and applies to every time in the time list.
         */
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;
        private String sunday;
        /**
         * This medicine's times, one TimeBean each.
         */
        private List<TimeBean> time;

        public String getUser_medicine_id() {
            return user_medicine_id;
        }

        public String getReminder_id() {
            return reminder_id;
        }

        public String getMedicine_id() {
            return medicine_id;
        }

        public String getMedicine_name() {
            return medicine_name;
        }

        public String getWhen_medicine() {
            return when_medicine;
        }

        public String getInventory() {
            return inventory;
        }

        public String getNote() {
            return note;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }

        public String getDosage() {
            return dosage;
        }

        public String getNotify_me_when() {
            return notify_me_when;
        }

        public String getMonday() {
            return monday;
        }

        public String getTuesday() {
            return tuesday;
        }

        public String getWednesday() {
            return wednesday;
        }

        public String getThursday() {
            return thursday;
        }

        public String getFriday() {
            return friday;
        }

        public String getSaturday() {
            return saturday;
        }

        public String getSunday() {
            return sunday;
        }

        public List<TimeBean> getTime() {
            return time;
        }

        /**
         * One reminder time ("HH:mm") with its server id, its status ("" while active) and the
         * dates on which it was marked done or skipped.
         */
        public static class TimeBean {
            /**
             * The server's id for this single time.
             */
            private String time_id;
            private String time;
            private String status;
            /**
             * The marked dates come as separate strings, not as one joined string.
             */
            private List<String> dates;

            public String getTime_id() {
                return time_id;
            }

            public String getTime() {
                return time;
            }

            public String getStatus() {
                return status;
            }

            public List<String> getDates() {
                return dates;
            }
        }
    }
}
