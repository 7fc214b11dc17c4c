/*
 * Holds a local SQLite queue of records waiting to be uploaded: water intake, reminder deletions,
 * done or skip marks and reminders, each in its own table. A save method inserts one row, giving
 * it a random UUID when the caller sets no id. A get method returns every row of a table as maps
 * from column name to string. A delete method removes one row by that id once it has been sent.
 * Writers open and close the database on each call, while readers leave it open after closing
 * their cursor.
 */
package cm.medicine.reminder.supports.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UploadDatabaseHandler extends SQLiteOpenHelper {

    /**
     * onUpgrade only creates tables that are missing, so raising this number alone does not add
     * columns to a table that already exists.
     */
    private static final int DATABASE_VERSION = 1;

    // Its own file: DatabaseHandler's "Medicine" is at version 12, and one file can't hold both.
    private static final String DATABASE_NAME = "MedicineUpload";

    /**
     * Queue of water intake records, read by getWaterTaken and emptied row by row with
     * deleteWaterTaken.
     */
    private static final String TABLE_NAME_WATER_TAKEN = "t_upload_water_data";


    public UploadDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column names shared across the tables. KEY_ID is the TEXT primary key of every table; a row
     * queued without one is given one (see withId).
     */
    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_REMINDER = "reminder";
    public static final String KEY_CUP_CAPACITY = "cup_capacity";
    public static final String KEY_TOTAL_CUP = "total_cup";
    public static final String KEY_DATE = "date";

    /**
     * Columns of the done or skip queue, used alongside the shared user and date columns.
     */
    public final static String KEY_USER_MEDICINE_ID = "user_medicine_id";
    public final static String KEY_STATUS = "status";
    public final static String KEY_USER_MEDICINE_TIME_ID = "user_medicine_time_id";

    /**
     * Columns of the reminder queue; each weekday has its own column.
     */
    public final static String KEY_MEDICINE_ID = "medicine_id";
    public final static String KEY_REMINDER_ID = "reminder_id";
    public final static String KEY_MEDICINE_NAME = "medicine_name";
    public final static String KEY_INVENTORY = "inventory";
    public final static String KEY_WHEN_MEDICINE = "when_medicine";
    public final static String KEY_TYPE = "type";
    public final static String KEY_MONDAY = "monday";
    public final static String KEY_TUESDAY = "tuesday";
    public final static String KEY_WEDNESDAY = "wednesday";
    public final static String KEY_THURSDAY = "thursday";
    public final static String KEY_FRIDAY = "friday";
    public final static String KEY_SATURDAY = "saturday";
    public final static String KEY_SUNDAY = "sunday";
    public final static String KEY_TIME = "time";
    public final static String KEY_UNIT = "unit";
    public final static String KEY_DOSAGE = "dosage";
    public final static String KEY_NOTIFY_ME_WHEN = "notify_me_when";
    public final static String KEY_IS_EDIT = "is_edit";
    public final static String KEY_NOTE = "note";


    /**
     * Table names; each pairs with one save, one get and one delete method.
     */
    private static final String TABLE_NAME_REMINDER_DELETE = "t_upload_data_reminder_delete";
    private static final String TABLE_NAME_DONE_SKIP = "t_upload_data_done_skip";
    private static final String TABLE_NAME_REMINDER = "t_upload_data_reminder";


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is declared TEXT, so numbers put into ContentValues are stored as text by
        // SQLite's type affinity and come back as strings from the getters.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_WATER_TAKEN  + "(" + KEY_ID + " TEXT PRIMARY KEY, " + KEY_USER_ID
                + " TEXT, " + KEY_REMINDER + " TEXT, " + KEY_CUP_CAPACITY
                + " TEXT,"  + KEY_TOTAL_CUP + " TEXT, " + KEY_DATE + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_REMINDER_DELETE + "(" + KEY_ID + " TEXT PRIMARY KEY, " + KEY_USER_MEDICINE_ID
                + " TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DONE_SKIP  + "(" + KEY_ID + " TEXT PRIMARY KEY, " + KEY_USER_ID
                + " TEXT, " + KEY_USER_MEDICINE_ID + " TEXT, " + KEY_USER_MEDICINE_TIME_ID
                + " TEXT,"  + KEY_DATE + " TEXT, " + KEY_STATUS + " TEXT)");

        // Twenty-two columns. getReminderData reads all of them back, so a column added here must
        // also get a key constant and a line there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_REMINDER  + "(" + KEY_ID + " TEXT PRIMARY KEY, " + KEY_USER_ID
                + " TEXT, " + KEY_USER_MEDICINE_ID + " TEXT, " + KEY_MEDICINE_ID + " TEXT, " + KEY_REMINDER_ID
                + " TEXT,"  + KEY_MEDICINE_NAME + " TEXT, " + KEY_INVENTORY
                + " TEXT,"  + KEY_WHEN_MEDICINE + " TEXT, " + KEY_TYPE
                + " TEXT,"  + KEY_MONDAY + " TEXT, " + KEY_TUESDAY
                + " TEXT,"  + KEY_WEDNESDAY + " TEXT, " + KEY_THURSDAY
                + " TEXT,"  + KEY_FRIDAY + " TEXT, " + KEY_SATURDAY
                + " TEXT,"  + KEY_SUNDAY + " TEXT, " + KEY_TIME
                + " TEXT,"  + KEY_UNIT + " TEXT, " + KEY_DOSAGE
                + " TEXT,"  + KEY_NOTIFY_ME_WHEN + " TEXT, " + KEY_IS_EDIT
                + " TEXT,"  + KEY_NOTE + " TEXT)");
    }

    /**
     * Tables already there are kept with their queued rows; only missing ones are created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Rows are queued without an id, and a sent row is deleted by its id, so each row gets one here.
     */
    private static ContentValues withId(ContentValues values) {
        // getAsString returns null for both an absent key and a null value, so either gets a fresh
        // UUID. The id is put into the caller's own ContentValues, so reusing that object for a
        // second insert repeats the id, and that insert fails on the primary key.
        if (values.getAsString(KEY_ID) == null) {
            values.put(KEY_ID, UUID.randomUUID().toString());
        }
        return values;
    }

    /**
     * Returns SQLite's internal rowid, or -1 if the insert fails, for instance on a duplicate id.
     * The rowid is not the TEXT id that deleteWaterTaken expects.
     */
    public long saveWaterTaken(ContentValues values) {
        SQLiteDatabase database = this.getWritableDatabase();
        long id = database.insert(TABLE_NAME_WATER_TAKEN, null, withId(values));
        // Because the database is closed here, each call reopens it through getWritableDatabase.
        database.close();
        return id;
    }

    /**
     * Queues a reminder deletion for upload; it inserts a row and removes nothing locally.
     */
    public long medicineReminderDelete(ContentValues values) {
        SQLiteDatabase database = this.getWritableDatabase();
        long id = database.insert(TABLE_NAME_REMINDER_DELETE, null, withId(values));
        database.close();
        return id;
    }

    /**
     * Queues a reminder row. Values should use the reminder table's KEY_ constants, since an
     * unknown column makes insert fail and return -1.
     */
    public long saveMedicineReminder(ContentValues values) {
        SQLiteDatabase database = this.getWritableDatabase();
        long id = database.insert(TABLE_NAME_REMINDER, null, withId(values));
        database.close();
        return id;
    }

    /**
     * Queues a done or skip mark, with the same return rules as saveWaterTaken.
     */
    public long saveMedicineDoneSkip(ContentValues values) {
        SQLiteDatabase database = this.getWritableDatabase();
        long id = database.insert(TABLE_NAME_DONE_SKIP, null, withId(values));
        database.close();
        return id;
    }

    /**
     * Reads every queued done or skip row in no set order, since there is no ORDER BY. Any
     * exception discards the rows read so far and returns an empty list.
     */
    public List<HashMap<String, String>> getDoneSkipData() {
        List<HashMap<String, String>> rows =
                new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM " + TABLE_NAME_DONE_SKIP;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
            // returned.
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> row = new HashMap<>();

                    // getColumnIndex gives -1 for an unknown column, and getString then throws,
                    // which the catch turns into an empty list. SQL NULL columns become null map
                    // values.
                    row.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
                    row.put(KEY_USER_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                    row.put(KEY_USER_MEDICINE_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_MEDICINE_ID)));
                    row.put(KEY_USER_MEDICINE_TIME_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_MEDICINE_TIME_ID)));
                    row.put(KEY_DATE, cursor.getString(cursor.getColumnIndex(KEY_DATE)));
                    row.put(KEY_STATUS, cursor.getString(cursor.getColumnIndex(KEY_STATUS)));


                    rows.add(row);

                } while (cursor.moveToNext());
            }
            // Only the cursor is closed; the readable database stays open for the helper's next
            // call.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return rows;
    }

    /**
     * Returns all reminder rows with their 22 columns, under the same rules as getDoneSkipData.
     */
    public List<HashMap<String, String>> getReminderData() {
        List<HashMap<String, String>> rows =
                new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> row = new HashMap<>();

                    row.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
                    row.put(KEY_USER_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                    row.put(KEY_USER_MEDICINE_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_MEDICINE_ID)));
                    row.put(KEY_MEDICINE_ID, cursor.getString(cursor.getColumnIndex(KEY_MEDICINE_ID)));
                    row.put(KEY_REMINDER_ID, cursor.getString(cursor.getColumnIndex(KEY_REMINDER_ID)));
                    row.put(KEY_MEDICINE_NAME, cursor.getString(cursor.getColumnIndex(KEY_MEDICINE_NAME)));
                    row.put(KEY_INVENTORY, cursor.getString(cursor.getColumnIndex(KEY_INVENTORY)));
                    row.put(KEY_WHEN_MEDICINE, cursor.getString(cursor.getColumnIndex(KEY_WHEN_MEDICINE)));
                    row.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
                    row.put(KEY_MONDAY, cursor.getString(cursor.getColumnIndex(KEY_MONDAY)));
                    row.put(KEY_TUESDAY, cursor.getString(cursor.getColumnIndex(KEY_TUESDAY)));
                    row.put(KEY_WEDNESDAY, cursor.getString(cursor.getColumnIndex(KEY_WEDNESDAY)));
                    row.put(KEY_THURSDAY, cursor.getString(cursor.getColumnIndex(KEY_THURSDAY)));
                    row.put(KEY_FRIDAY, cursor.getString(cursor.getColumnIndex(KEY_FRIDAY)));
                    row.put(KEY_SATURDAY, cursor.getString(cursor.getColumnIndex(KEY_SATURDAY)));
                    row.put(KEY_SUNDAY, cursor.getString(cursor.getColumnIndex(KEY_SUNDAY)));
                    row.put(KEY_TIME, cursor.getString(cursor.getColumnIndex(KEY_TIME)));
                    row.put(KEY_UNIT, cursor.getString(cursor.getColumnIndex(KEY_UNIT)));
                    row.put(KEY_DOSAGE, cursor.getString(cursor.getColumnIndex(KEY_DOSAGE)));
                    row.put(KEY_NOTIFY_ME_WHEN, cursor.getString(cursor.getColumnIndex(KEY_NOTIFY_ME_WHEN)));
                    row.put(KEY_NOTE, cursor.getString(cursor.getColumnIndex(KEY_NOTE)));
                    row.put(KEY_IS_EDIT, cursor.getString(cursor.getColumnIndex(KEY_IS_EDIT)));


                    rows.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return rows;
    }

    /**
     * Returns each queued deletion as its queue id and the user_medicine_id to report.
     */
    public List<HashMap<String, String>> getMedicineDeleteData() {
        List<HashMap<String, String>> rows =
                new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER_DELETE;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> row = new HashMap<>();

                    row.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
                    row.put(KEY_USER_MEDICINE_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_MEDICINE_ID)));

                    rows.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return rows;
    }


    /**
     * Returns the queued water intake rows, six columns each.
     */
    public List<HashMap<String, String>> getWaterTaken() {
        List<HashMap<String, String>> rows =
                new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM " + TABLE_NAME_WATER_TAKEN;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> row = new HashMap<>();

                    row.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
                    row.put(KEY_USER_ID, cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                    row.put(KEY_REMINDER, cursor.getString(cursor.getColumnIndex(KEY_REMINDER)));
                    row.put(KEY_CUP_CAPACITY, cursor.getString(cursor.getColumnIndex(KEY_CUP_CAPACITY)));
                    row.put(KEY_TOTAL_CUP, cursor.getString(cursor.getColumnIndex(KEY_TOTAL_CUP)));
                    row.put(KEY_DATE, cursor.getString(cursor.getColumnIndex(KEY_DATE)));


                    rows.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return rows;
    }


    /**
     * Removes the done or skip row whose TEXT id matches; an id not in the table deletes nothing.
     */
    public void deleteReminderDoneSkip(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_DONE_SKIP, KEY_ID + "=?",
                new String[]{id});
        db.close();
    }


    /**
     * Removes a sent reminder deletion by its queue id, not by user_medicine_id.
     */
    public void deleteMedicineDelete(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_REMINDER_DELETE, KEY_ID + "=?",
                new String[]{id});
        db.close();
    }


    /**
     * Removes one queued reminder by its queue id.
     */
    public void deleteReminder(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_REMINDER, KEY_ID + "=?",
                new String[]{id});
        db.close();
    }

    /**
     * Removes one queued water record by its queue id.
     */
    public void deleteWaterTaken(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME_WATER_TAKEN, KEY_ID + "=?",
                new String[]{id});
        db.close();
    }


}
