/*
 * Each broadcast builds fresh database helpers from the context and, only for a
 * connectivity-change action while a connection is reported, walks four upload queues in a fixed
 * order: water intake, done/skip marks, added or edited reminders, then medicine deletions. Each
 * row not already in flight becomes one asynchronous API call, so the fixed order is only the
 * order of enqueueing, and answers may return in any order. The static sending set is shared by
 * every receiver instance and all four queues, keyed by the bare row id. Add and edit answers also
 * write the server's ids into DatabaseHandler before the queued row is removed.
 */
package cm.medicine.reminder.supports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cm.medicine.reminder.supports.data.DatabaseHandler;
import cm.medicine.reminder.supports.data.UploadDatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * On a connectivity change, replays the rows queued in UploadDatabaseHandler to the API. A row is
 * deleted locally only after a response whose "success" is true. Failed, unanswered or unparsable
 * uploads stay queued and are sent again on the next change, but never while an earlier upload of
 * the same row is still awaiting its answer.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Rebuilt on every onReceive; the upload callbacks read these fields when their answers
     * arrive.
     */
    private DatabaseHandler databaseHandler;
    private UploadDatabaseHandler uploadDatabaseHandler;
    private StoreUserData storeUserData;
    // Ids of the queued rows whose upload is still awaiting its answer.
    private static final Set<String> sending = new HashSet<>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Needed by doneSkipReminder, which takes the user id from stored user data rather than
        // from the queued row.
        storeUserData = new StoreUserData(context);

        databaseHandler = new DatabaseHandler(context);
        uploadDatabaseHandler = new UploadDatabaseHandler(context);
        // Status is read before the action is checked. Any action other than CONNECTIVITY_CHANGE,
        // or a change to TYPE_NOT_CONNECTED, uploads nothing.
        final int status = NetworkUtil.getConnectivityStatus(context);
        Log.e("network_reciever", "network reciever");
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            if (status != NetworkUtil.TYPE_NOT_CONNECTED) {
                // Only enqueues calls, so onReceive returns before any answer arrives, and the
                // callbacks run later.
                executePendingTasks();
            }
        }
    }

    private void executePendingTasks() {
        // One try covers all four queues, so an exception while reading a queue or choosing a
        // method ends this pass and leaves the later queues for the next change.
        try {
            List<HashMap<String, String>> list = new ArrayList<>();
            //            Save WaterTaken
            list = uploadDatabaseHandler.getWaterTaken();
            // Each row only starts a call here; nothing waits for its answer before the next row
            // is sent.
            for (int i = 0; i < list.size(); i++) {
                uploadWaterTaken(list.get(i));
            }
            //            Done Skip Data
            list = new ArrayList<>();
            list = uploadDatabaseHandler.getDoneSkipData();
            for (int i = 0; i < list.size(); i++) {
                doneSkipReminder(list.get(i));
            }
//            Update and Add Medicine Reminder
            list = new ArrayList<>();
            list = uploadDatabaseHandler.getReminderData();
            for (int i = 0; i < list.size(); i++) {
                // The value "1" routes to the edit call and any other value to the add call; a row
                // with no is_edit throws here and stops the pass.
                if (list.get(i).get("is_edit").equals("1")) {
                    editMedicine(list.get(i));
                } else {
                    addMedicine(list.get(i));
                }
            }
//            Delete Medicine
            list = new ArrayList<>();
            list = uploadDatabaseHandler.getMedicineDeleteData();
            for (int i = 0; i < list.size(); i++) {
                uploadMedicineDeleted(list.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends one queued water-intake row, with the row's own user id, and removes it from the queue
     * only on a success answer.
     */
    private void uploadWaterTaken(final HashMap<String, String> map) {
        try {
            final String localId = map.get("id");
            // add returns false when this id is already awaiting an answer, so a second change
            // before that answer skips the row instead of sending it twice.
            if (!sending.add(localId)) {
                return;
            }
            String reminder = map.get("reminder");
            String cup_capacity = map.get("cup_capacity");
            String total_cup = map.get("total_cup");
            String user_id = map.get("user_id");
            String date = map.get("date");
            // A network failure leaves the row queued for the next change.
            Utils.Companion.callApi().waterTaken(user_id, reminder, cup_capacity, total_cup, date)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            // The id is freed first, so a body that fails to parse still lets the
                            // next change retry the row.
                            sending.remove(localId);
                            try {
                                // A non-2xx answer has a null body and throws here; like an empty
                                // object or a missing success key, it keeps the row queued.
                                String json = response.body().string();
                                Log.d("APIResponse", "" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.length() > 0) {
                                    if (jsonObject.getBoolean("success")) {
                                        uploadDatabaseHandler.deleteWaterTaken(localId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sending.remove(localId);
                        }
                    });
        } catch (Exception e) {
            // Frees the id if building or enqueueing the call threw after it was claimed, so the
            // row is retried on the next change.
            sending.remove(map.get("id"));
            e.printStackTrace();
        }
    }

    /**
     * Sends one queued done/skip mark for a reminder time on a date, under the stored user's id.
     */
    private void doneSkipReminder(final HashMap<String, String> map) {

        try {
            final String localId = map.get("id");
            if (!sending.add(localId)) {
                return;
            }
            String user_medicine_id = map.get("user_medicine_id");
            String user_medicine_time_id = map.get("user_medicine_time_id");
            String date = map.get("date");
            String status = map.get("status");
            // Unlike the water upload, the user id comes from StoreUserData; an exception there is
            // caught below, and the row stays queued.
            String userId = storeUserData.getUser(Utils.Companion.getUSER()).getUserId();
            Utils.Companion.callApi().doneSkipReminder(userId, user_medicine_id, user_medicine_time_id, date, status)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            sending.remove(localId);
                            try {
                                String json = response.body().string();
                                Log.d("APIResponse", "GetWaterTaken : " + json);
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.length() > 0) {
                                    if (jsonObject.getBoolean("success")) {
                                        uploadDatabaseHandler.deleteReminderDoneSkip(localId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A failed call only frees the id, and the row waits for the next change.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sending.remove(localId);
                        }
                    });
        } catch (Exception e) {
            sending.remove(map.get("id"));
            e.printStackTrace();
        }
    }

    /**
     * Sends the deletion of one medicine by its user_medicine_id and drops the queued row on
     * success.
     */
    private void uploadMedicineDeleted(final HashMap<String, String> map) {
        try {
            final String localId = map.get("id");
            if (!sending.add(localId)) {
                return;
            }
            String user_medicine_id = map.get("user_medicine_id");
            Utils.Companion.callApi().deleteMedicineReminder(user_medicine_id)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            sending.remove(localId);
                            try {
                                String json = response.body().string();
                                Log.d("APIResponse", "" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.length() > 0) {
                                    if (jsonObject.getBoolean("success")) {
                                        uploadDatabaseHandler.deleteMedicineDelete(localId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sending.remove(localId);
                        }
                    });
        } catch (Exception e) {
            sending.remove(map.get("id"));
            e.printStackTrace();
        }
    }

    /**
     * Uploads a reminder created offline. On success it writes the server ids into the local
     * reminder and timer records, then removes the queued row.
     */
    private void addMedicine(HashMap<String, String> map) {
        try {
            final String localId = map.get("id");
            final String userId = map.get("user_id");
            final String reminderId = map.get("user_medicine_id");
            final String medicineId = map.get("medicine_id");
            final String time = map.get("time");
            String reminder = map.get("reminder_id");
            String medicineName = map.get("medicine_name");
            String inventory = map.get("inventory");
            String whenM = map.get("when_medicine");
            String type = map.get("type");
            String monday = map.get("monday");
            String tuesday = map.get("tuesday");
            String wednesday = map.get("wednesday");
            String thursday = map.get("thursday");
            String friday = map.get("friday");
            String saturday = map.get("saturday");
            String sunday = map.get("sunday");
            String unit = map.get("unit");
            String dosageTxt = map.get("dosage");
            String notifyMeWhen = map.get("notify_me_when");
            String note = map.get("note");
            final String is_edit = map.get("is_edit");
            if (!sending.add(localId)) {
                return;
            }
            // Each day flag is parsed as an int, so "1" becomes 1. A missing or non-numeric flag
            // throws NumberFormatException, which the catch below turns into freeing the id and
            // keeping the row.
            Utils.Companion.callApi()
                    .addMedicineReminder(userId, medicineId, reminder, medicineName, inventory, whenM,
                            type, Integer.parseInt(monday), Integer.parseInt(tuesday),
                            Integer.parseInt(wednesday), Integer.parseInt(thursday),
                            Integer.parseInt(friday), Integer.parseInt(saturday),
                            Integer.parseInt(sunday), time, unit, dosageTxt, notifyMeWhen, note)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            // Freed before any database work, so a slow or failing local update
                            // never blocks a retry on the next change.
                            sending.remove(localId);
                            try {
                                String json = response.body().string();
                                Log.d("APIResponse", "" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.length() > 0) {
                                    if (jsonObject.getBoolean("success")) {
                                        // This server id shadows the row's user_medicine_id; the
                                        // local records, keyed by the row's reminder_id, take it.
                                        String reminderId = jsonObject.getString("reminder_id");
                                        JSONArray timerJsonArray = jsonObject.getJSONArray("timer");
                                        databaseHandler
                                                .updateMedicineDetail(reminder, reminderId);
                                        // Times are comma-separated and matched by position with
                                        // the "timer" array. For example, "t1,t2" makes two
                                        // updates using timer[0] and timer[1].
                                        String[] timeArray = time.split(",");
                                        // timeArray needs at least as many entries as the timer
                                        // array. If it has fewer, the index throws part way
                                        // through, the catch swallows it after the earlier updates
                                        // were written, and the row stays queued for another
                                        // upload.
                                        for (int i = 0;
                                             i < timerJsonArray.length(); i++) {
                                            databaseHandler.updateMedicineReminderTimeDetail(
                                                    reminder, timeArray[i],
                                                    timerJsonArray.getJSONObject(i)
                                                            .getString("timer_id"));
                                        }
                                        databaseHandler.getAllReminderById(reminderId);
                                        // The queued row is removed only after every local update
                                        // above has succeeded; any throw before this point keeps
                                        // it queued.
                                        uploadDatabaseHandler.deleteReminder(localId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sending.remove(localId);
                        }
                    });
        } catch (Exception e) {
            sending.remove(map.get("id"));
            e.printStackTrace();
        }
    }

    /**
     * Works like addMedicine, but calls editMedicineReminder and also sends the row's
     * user_medicine_id ahead of the medicine id.
     */
    private void editMedicine(HashMap<String, String> map) {
        try {
            final String localId = map.get("id");
            final String userId = map.get("user_id");
            final String reminderId = map.get("user_medicine_id");
            String medicineId = map.get("medicine_id");
            final String time = map.get("time");
            String reminder = map.get("reminder_id");
            String medicineName = map.get("medicine_name");
            String inventory = map.get("inventory");
            String whenM = map.get("when_medicine");
            String type = map.get("type");
            String monday = map.get("monday");
            String tuesday = map.get("tuesday");
            String wednesday = map.get("wednesday");
            String thursday = map.get("thursday");
            String friday = map.get("friday");
            String saturday = map.get("saturday");
            String sunday = map.get("sunday");
            String unit = map.get("unit");
            String dosageTxt = map.get("dosage");
            String notifyMeWhen = map.get("notify_me_when");
            String note = map.get("note");
            String isEdit = map.get("is_edit");
            // Claimed after the fields are read, as in addMedicine; the day flags parsed below can
            // still throw, which frees the id again in the catch.
            if (!sending.add(localId)) {
                return;
            }
            Utils.Companion.callApi()
                    .editMedicineReminder(userId, reminderId, medicineId, reminder, medicineName,
                            inventory, whenM, type, Integer.parseInt(monday),
                            Integer.parseInt(tuesday), Integer.parseInt(wednesday),
                            Integer.parseInt(thursday), Integer.parseInt(friday),
                            Integer.parseInt(saturday), Integer.parseInt(sunday), time, unit,
                            dosageTxt, notifyMeWhen, note)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            sending.remove(localId);
                            try {
                                String json = response.body().string();
                                Log.d("APIResponse", "" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.length() > 0) {
                                    if (jsonObject.getBoolean("success")) {
                                        // Shadows the outer reminderId, so the answer's value, not
                                        // the queued one, goes into the local records and the
                                        // lookup below.
                                        String reminderId = jsonObject.getString("reminder_id");
                                        JSONArray timerJsonArray = jsonObject.getJSONArray("timer");
                                        databaseHandler
                                                .updateMedicineDetail(reminder, reminderId);
                                        // Same positional pairing of times and timer ids as in
                                        // addMedicine, with the same need for enough
                                        // comma-separated times.
                                        String[] timeArray = time.split(",");
                                        for (int i = 0;
                                             i < timerJsonArray.length(); i++) {
                                            databaseHandler.updateMedicineReminderTimeDetail(
                                                    reminder, timeArray[i],
                                                    timerJsonArray.getJSONObject(i)
                                                            .getString("timer_id"));
                                        }
                                        databaseHandler.getAllReminderById(reminderId);
                                        // Removed only after the local updates succeed, so a
                                        // partial failure leaves the edit queued to be sent again.
                                        uploadDatabaseHandler.deleteReminder(localId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sending.remove(localId);
                        }
                    });
        } catch (Exception e) {
            sending.remove(map.get("id"));
            e.printStackTrace();
        }
    }
}
