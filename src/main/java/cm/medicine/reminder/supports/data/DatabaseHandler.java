/*
 * Stores medicines and their weekly reminder times in a local SQLite database through Android's
 * SQLiteOpenHelper, using one table for medicines and one for reminder rows. Callers write with
 * the save, update and delete methods and read back model objects that are filled column by column
 * from cursors, so every read depends on the column order fixed in onCreate. A reminder row is
 * picked out by its id together with its time, and several rows may share one id. Reminder rows
 * carry a status flag, which one method clears per row and another resets on every row, and a
 * comma-joined list of done dates that the per-weekday queries use to skip rows. The save, update
 * and delete methods each close their handle before returning, so a method that calls another read
 * first lets that call open and close its own handle before taking the write handle.
 */
package cm.medicine.reminder.supports.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cm.medicine.reminder.models.sqlite.Medicine;
import cm.medicine.reminder.models.sqlite.Medicines;
import cm.medicine.reminder.models.sqlite.Reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the schema through the onCreate and onUpgrade callbacks and offers the data methods below.
 * No connection is opened until one of them first asks for a readable or writable database.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * When an installed database has a lower version than this, the framework calls onUpgrade,
	 * which here ends by rebuilding both tables.
	 */
	private static final int DATABASE_VERSION = 12;
	private static final String DATABASE_NAME = "Medicine";
	/**
	 * Medicine table: one row per medicine, keyed by the text column KEY_ID.
	 */
	private static final String TABLE_NAME = "t_data";
	/**
	 * Reminder table: one row per reminder time, with no primary key, so the same id can appear on
	 * many rows.
	 */
	private static final String TABLE_NAME_REMINDER = "t_data_reminder";

	/**
	 * Primary key of the medicine table, so a second insert with an id that is already stored
	 * fails.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_WHENSTATUS = "whenStatus";
	private static final String KEY_INVENTORY = "inventory";
	private static final String KEY_NOTE = "note";
	private static final String KEY_CAPSULE = "capsule";
	private static final String KEY_PILLS = "pills";
	private static final String KEY_LIQUID = "liquid";
	private static final String KEY_UNIT = "unit";
	private static final String KEY_DOSAGE = "dosage";
	private static final String KEY_NOTIFY_MW_WHEN = "notifyMeWhen";
	private static final String KEY_USER_MEDICINE_ID = "userMedicineId";
	/**
	 * Last column of the medicine table, read back at cursor index 12.
	 */
	private static final String KEY_MEDICINE_ID = "medicine_id";
	/**
	 * Shared by all time rows of one reminder. Single-row updates pair it with KEY_REMINDER, while
	 * updateReminder and the reminder deletes match on it alone.
	 */
	private static final String KEY_ID_REMINDER = "id_reminder";
	/**
	 * The seven weekday columns hold 1 when the reminder fires on that day. The day queries only
	 * match the exact value 1.
	 */
	private static final String KEY_MONDAY = "Monday";
	private static final String KEY_TUESDAY = "Tuesday";
	private static final String KEY_WEDNESDAY = "Wednesday";
	private static final String KEY_THURSDAY = "Thursday";
	private static final String KEY_FRIDAY = "Friday";
	private static final String KEY_SATURDAY = "Saturday";
	private static final String KEY_SUNDAY = "Sunday";
	/**
	 * The reminder time. It is also the sort key of every ordered reminder query and the second
	 * half of the key that picks out one row.
	 */
	private static final String KEY_REMINDER = "reminder";
	/**
	 * Rows with 1 are returned by getAllActiveReminder. updateStatusByIdAndReminder sets one row
	 * to 0, and updateStatusReminder sets every row back to 1.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_REMINDER_TIME_ID = "reminder_time_id";
	private static final String KEY_REMINDER_TEXT = "reminder_text";
	/**
	 * Holds the comma-joined list built by addDoneSkipDate. The getAll<day> queries skip any row
	 * whose list contains the given date text.
	 */
	private static final String KEY_REMINDER_DONE_DATE = "reminder_done_date";

	/**
	 * Passes a null cursor factory, so the framework uses its default cursors.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The order of columns here is the order of cursor indexes 0 to 12 used by getAllMedicines
		// and getMedicineById. Adding a column anywhere but the end shifts those indexes.
		String CREATE_MEDICINE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
				+ KEY_ID + " TEXT PRIMARY KEY, " + KEY_NAME + " TEXT, "
				+ KEY_WHENSTATUS + " TEXT," + KEY_INVENTORY + " TEXT, "
				+ KEY_NOTE + " TEXT, " + KEY_CAPSULE + " INTEGER, " + KEY_PILLS
				+ " INTEGER, " + KEY_LIQUID + " INTEGER," + KEY_UNIT + " TEXT,"
				+ KEY_DOSAGE + " INTEGER," + KEY_NOTIFY_MW_WHEN + " INTEGER,"
				+ KEY_USER_MEDICINE_ID + " TEXT," + KEY_MEDICINE_ID + " TEXT"
				+ ")";

		// Column order gives reminder cursor indexes 0 to 11: the id at 0, Monday to Sunday at 1
		// to 7, the time at 8, the status at 9, the time id at 10 and the done dates at 11. The
		// time column has no declared type and falls back to the current timestamp only when an
		// insert gives it no value.
		String CREATE_REMINDER_TABLE = "CREATE TABLE " + TABLE_NAME_REMINDER + "("
				+ KEY_ID_REMINDER + " TEXT, " + KEY_MONDAY + " INTEGER, " + KEY_TUESDAY + " INTEGER, "
				+ KEY_WEDNESDAY + " INTEGER, " + KEY_THURSDAY + " INTEGER, " + KEY_FRIDAY + " INTEGER, "
				+ KEY_SATURDAY + " INTEGER, " + KEY_SUNDAY + " INTEGER, " + KEY_REMINDER + " DEFAULT CURRENT_TIMESTAMP, "
				+ KEY_STATUS + " INTEGER, " + KEY_REMINDER_TIME_ID + " TEXT, " + KEY_REMINDER_DONE_DATE +" TEXT" + ")";

		// Both tables are created in the same callback, so a new database always has both.
		db.execSQL(CREATE_MEDICINE_TABLE);
		db.execSQL(CREATE_REMINDER_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each statement adds one column that an earlier schema may have lacked. They run only
		// after the matching existence check below.
		String ADD_UNIT_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_UNIT + " TEXT";
		String ADD_DOSAGE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_DOSAGE + " INTEGER";
		String ADD_NOTIFY_ME_WHEN_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_NOTIFY_MW_WHEN+ " INTEGER";
		String ADD_USER_MEDICINE_ID_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_USER_MEDICINE_ID+ " TEXT";
		String ADD_REMINDER_TIME_ID_COLUMN = "ALTER TABLE " + TABLE_NAME_REMINDER + " ADD COLUMN " + KEY_REMINDER_TIME_ID + " TEXT";
		String ADD_MEDICINE_ID_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_MEDICINE_ID + " TEXT";
		String ADD_REMINDER_DONE_DATE_COLUMN = "ALTER TABLE " + TABLE_NAME_REMINDER + " ADD COLUMN " + KEY_REMINDER_DONE_DATE + " TEXT";

		// The column checks and the table drops run only on a real version increase. onCreate
		// below runs in every case.
		if (newVersion > oldVersion) {
			// SQLite rejects ADD COLUMN for a name that already exists, so each ALTER is guarded
			// by isFieldExist.
			if(!isFieldExist(db,TABLE_NAME,KEY_UNIT)){
				db.execSQL(ADD_UNIT_COLUMN);
			}

			if(!isFieldExist(db,TABLE_NAME,KEY_DOSAGE)){
				db.execSQL(ADD_DOSAGE_COLUMN);
			}

			if(!isFieldExist(db,TABLE_NAME,KEY_NOTIFY_MW_WHEN)) {
				db.execSQL(ADD_NOTIFY_ME_WHEN_COLUMN);
			}

			if(!isFieldExist(db,TABLE_NAME,KEY_USER_MEDICINE_ID))	{
				db.execSQL(ADD_USER_MEDICINE_ID_COLUMN);
			}

			// This check and the done-date check below target the reminder table, while the others
			// target the medicine table.
			if(!isFieldExist(db,TABLE_NAME_REMINDER,KEY_REMINDER_TIME_ID)) {
				db.execSQL(ADD_REMINDER_TIME_ID_COLUMN);
			}

			if(!isFieldExist(db,TABLE_NAME,KEY_MEDICINE_ID)) {
				db.execSQL(ADD_MEDICINE_ID_COLUMN);
			}

			if(!isFieldExist(db,TABLE_NAME_REMINDER,KEY_REMINDER_DONE_DATE)) {
				db.execSQL(ADD_REMINDER_DONE_DATE_COLUMN);
			}


			// Both tables are dropped after the column checks, so every stored medicine and
			// reminder row is removed and onCreate rebuilds the tables from the full schema.
			// Because of this, the column order always matches the indexes used by the read
			// methods.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REMINDER);
		}
		// Recreates the two dropped tables.
		onCreate(db);
	}

	public boolean isFieldExist(SQLiteDatabase db, String table, String field)
	{
		Cursor resultCursor = db.rawQuery("PRAGMA table_info(" + table + ")" , null);
		if (resultCursor.moveToFirst())
		{
			do
			{
				String name = resultCursor.getString(1);
				// The compare is exact and case-sensitive, so "Unit" would not match "unit".
				if(name.equals(field)) {
					// The cursor is closed before the early return, as it is on the fall-through
					// path below.
					resultCursor.close();
					return true;
				}
				// Each column that does not match is printed to standard output along with its
				// type.
				System.out.println("check---name: " + name + " type: " + resultCursor.getString(2));

			} while (resultCursor.moveToNext());
		}
		resultCursor.close();
		return false;
	}

	/**
	 * Inserts every field of the medicine as a new row and returns the new row id. Android's
	 * insert returns -1 on failure, for example when KEY_ID already exists, since that column is
	 * the primary key.
	 */
	public long saveMedicine(Medicines medicines) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, medicines.getId());
		values.put(KEY_MEDICINE_ID, medicines.getMedicineId());
		values.put(KEY_NAME, medicines.getName());
		values.put(KEY_WHENSTATUS, medicines.getWhenStatus());
		values.put(KEY_INVENTORY, medicines.getInventory());
		values.put(KEY_NOTE, medicines.getNote());
		values.put(KEY_CAPSULE, medicines.getCapsule());
		values.put(KEY_PILLS, medicines.getPills());
		values.put(KEY_LIQUID, medicines.getLiquid());
		values.put(KEY_UNIT, medicines.getUnit());
		values.put(KEY_DOSAGE, medicines.getDosage());
		values.put(KEY_NOTIFY_MW_WHEN, medicines.getNotifyMeWhen());
		values.put(KEY_USER_MEDICINE_ID, medicines.getUserMedicineId());
		long rowId = db.insert(TABLE_NAME, null, values);
		db.close(); // Closing database connection
		return rowId;

	}

	/**
	 * Always adds a new row. The table has no key, so calling this twice with the same reminder
	 * leaves two identical rows.
	 */
	public void saveReminder(Reminder reminder) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID_REMINDER, reminder.getId_reminder());
		values.put(KEY_MONDAY, reminder.getMonday());
		values.put(KEY_TUESDAY, reminder.getTuesday());
		values.put(KEY_WEDNESDAY, reminder.getWednesday());
		values.put(KEY_THURSDAY, reminder.getThursday());
		values.put(KEY_FRIDAY, reminder.getFriday());
		values.put(KEY_SATURDAY, reminder.getSaturday());
		values.put(KEY_SUNDAY, reminder.getSunday());
		// A value given here is stored in place of the column's CURRENT_TIMESTAMP default.
		values.put(KEY_REMINDER, reminder.getReminder());
		values.put(KEY_STATUS, reminder.getStatus());
		values.put(KEY_REMINDER_TIME_ID, reminder.getReminderTimeId());
		values.put(KEY_REMINDER_DONE_DATE, reminder.getReminderDoneDate());

		// The returned row id, or -1 on failure, is dropped, so callers cannot tell whether the
		// insert worked.
		db.insert(TABLE_NAME_REMINDER, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Overwrites every column of the row whose id equals the medicine's id. If no row has that id,
	 * nothing is changed and nothing is inserted.
	 */
	public void updateMedicine(Medicines medicines) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, medicines.getId());
		values.put(KEY_MEDICINE_ID, medicines.getMedicineId());
		values.put(KEY_NAME, medicines.getName());
		values.put(KEY_WHENSTATUS, medicines.getWhenStatus());
		values.put(KEY_INVENTORY, medicines.getInventory());
		values.put(KEY_NOTE, medicines.getNote());
		values.put(KEY_CAPSULE, medicines.getCapsule());
		values.put(KEY_PILLS, medicines.getPills());
		values.put(KEY_LIQUID, medicines.getLiquid());
		values.put(KEY_UNIT, medicines.getUnit());
		values.put(KEY_DOSAGE, medicines.getDosage());
		values.put(KEY_NOTIFY_MW_WHEN, medicines.getNotifyMeWhen());
		values.put(KEY_USER_MEDICINE_ID, medicines.getUserMedicineId());

		// updating row
		db.update(TABLE_NAME, values, KEY_ID + "=?", new String[] { String.valueOf(medicines.getId()) });

		db.close();

	}

	/**
	 * Changes only the user medicine id column of the matching row and leaves the other columns as
	 * they are.
	 */
	public void updateMedicineDetail(String id, String userMedicineId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_USER_MEDICINE_ID, userMedicineId);

		// updating row
		db.update(TABLE_NAME, values, KEY_ID + "=?", new String[] { id });

		db.close();
	
	}

	/**
	 * Matches on the reminder id alone, so every time row sharing that id gets the same day flags,
	 * time, status and time id. For example, two rows for one id at different times both end up
	 * with the time from this object.
	 */
	public void updateReminder(Reminder reminder) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID_REMINDER, reminder.getId_reminder());
		values.put(KEY_MONDAY, reminder.getMonday());
		values.put(KEY_TUESDAY, reminder.getTuesday());
		values.put(KEY_WEDNESDAY, reminder.getWednesday());
		values.put(KEY_THURSDAY, reminder.getThursday());
		values.put(KEY_FRIDAY, reminder.getFriday());
		values.put(KEY_SATURDAY, reminder.getSaturday());
		values.put(KEY_SUNDAY, reminder.getSunday());
		values.put(KEY_REMINDER, reminder.getReminder());
		values.put(KEY_STATUS, reminder.getStatus());
		// The done-date column is not written here, so each row keeps its existing done list.
		values.put(KEY_REMINDER_TIME_ID, reminder.getReminderTimeId());
		// updating row
		db.update(TABLE_NAME_REMINDER, values,KEY_ID_REMINDER + "=?", new String[] { reminder.getId_reminder() });

		db.close();

	}
	/**
	 * Stores reminderTimeId only on the row or rows whose id and time both match. Exceptions are
	 * printed and swallowed, so the caller gets no failure signal.
	 */
	public void updateMedicineReminderTimeDetail(String id, String reminder, String reminderTimeId) {
		try {
			// The read opens and closes its own handle before the write handle below is taken.
			Reminder reminderSelected = getReminderByIdAndTime(id, reminder);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_REMINDER_TIME_ID, reminderTimeId);
			db.update(TABLE_NAME_REMINDER, values, KEY_ID_REMINDER + "=? AND " + KEY_REMINDER + "=?",
					new String[] { String.valueOf(id), String.valueOf(reminder) });
			db.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads every medicine row in storage order. Returns an empty list when the table is empty.
	 */
	public List<Medicines> getAllMedicines() {
		List<Medicines> medicineList = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Medicines medicine = new Medicines();
				// Fixed indexes follow onCreate: for example, index 8 is the unit and index 12 is
				// medicine_id.
				medicine.setId(cursor.getString(0));
				medicine.setName(cursor.getString(1));
				medicine.setWhenStatus(cursor.getString(2));
				medicine.setInventory(cursor.getString(3));
				medicine.setNote(cursor.getString(4));
				medicine.setCapsule(cursor.getInt(5));
				medicine.setPills(cursor.getInt(6));
				medicine.setLiquid(cursor.getInt(7));
				medicine.setUnit(cursor.getString(8));
				medicine.setDosage(cursor.getInt(9));
				medicine.setNotifyMeWhen(cursor.getInt(10));
				medicine.setUserMedicineId(cursor.getString(11));
				medicine.setMedicineId(cursor.getString(12));
				medicineList.add(medicine);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return medicineList;
	}

	/**
	 * Returns reminders whose status is 1, ordered by time. updateStatusReminder reads this list
	 * before and after its reset.
	 */
	public List<Reminder> getAllActiveReminder() {
		List<Reminder> reminderList = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER
				+ " WHERE status = 1 ORDER BY reminder";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}


	/**
	 * Never returns null. When no row has the id, the result is a new Medicines with none of its
	 * fields set. The id is the primary key, so at most one row fills it.
	 */
	public Medicines getMedicineById(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ KEY_ID + " = ?";
				// Logs the query text at error level on every call.
				Log.e("LOG_DATABASE", selectQuery);
		Medicines medicines = new Medicines();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			do {

				medicines.setId(cursor.getString(0));
				medicines.setName(cursor.getString(1));
				medicines.setWhenStatus(cursor.getString(2));
				medicines.setInventory(cursor.getString(3));
				medicines.setNote(cursor.getString(4));
				medicines.setCapsule(cursor.getInt(5));
				medicines.setPills(cursor.getInt(6));
				medicines.setLiquid(cursor.getInt(7));
				medicines.setUnit(cursor.getString(8));
				medicines.setDosage(cursor.getInt(9));
				medicines.setNotifyMeWhen(cursor.getInt(10));
				medicines.setUserMedicineId(cursor.getString(11));
				medicines.setMedicineId(cursor.getString(12));

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return medicines;
	}

	/**
	 * Returns the reminder row with this id and time. When several rows match, each one overwrites
	 * the fields in turn and the last row wins. When none match, an empty Reminder comes back
	 * instead of null.
	 */
	public Reminder getReminderByIdAndTime(String id, String reminder) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ KEY_ID_REMINDER + "=? AND " + KEY_REMINDER + "=?";
		Log.e("LOG_DATABASE", selectQuery);
		Reminder reminders = new Reminder();
		// Both values are bound as parameters, so the time has to match the stored text exactly.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id), String.valueOf(reminder) });
		if (cursor.moveToFirst()) {
			do {

				reminders.setId_reminder(cursor.getString(0));
				reminders.setMonday(cursor.getInt(1));
				reminders.setTuesday(cursor.getInt(2));
				reminders.setWednesday(cursor.getInt(3));
				reminders.setThursday(cursor.getInt(4));
				reminders.setFriday(cursor.getInt(5));
				reminders.setSaturday(cursor.getInt(6));
				reminders.setSunday(cursor.getInt(7));
				reminders.setReminder(cursor.getString(8));
				reminders.setStatus(cursor.getInt(9));
				reminders.setReminderTimeId(cursor.getString(10));
				reminders.setReminderDoneDate(cursor.getString(11));

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return reminders;
	}

	/**
	 * Returns all time rows that share one reminder id, in storage order because the query has no
	 * ORDER BY. Returns an empty list when the id is unknown.
	 */
	public List<Reminder> getAllReminderById(String id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ KEY_ID_REMINDER + " = ?";
		Log.e("LOG_DATABASE", selectQuery);
		List<Reminder> reminderList = new ArrayList<>();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminders = new Reminder();
				reminders.setId_reminder(cursor.getString(0));
				reminders.setMonday(cursor.getInt(1));
				reminders.setTuesday(cursor.getInt(2));
				reminders.setWednesday(cursor.getInt(3));
				reminders.setThursday(cursor.getInt(4));
				reminders.setFriday(cursor.getInt(5));
				reminders.setSaturday(cursor.getInt(6));
				reminders.setSunday(cursor.getInt(7));
				reminders.setReminder(cursor.getString(8));
				reminders.setStatus(cursor.getInt(9));
				reminders.setReminderTimeId(cursor.getString(10));
				reminders.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminders);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return reminderList;
	}

	/**
	 * Returns every reminder flagged for the given weekday, ordered by time. Unlike the
	 * getAll<day> methods it applies no done-date filter and no limit, and the date argument is
	 * not used in the query.
	 */
	public List<Reminder> getAllReminder(String weekDay, String date) {
		List<Reminder> reminderList = new ArrayList<>();
		// weekDay goes into the SQL as a column name, so it must be a weekday key such as
		// "Monday". Status is not checked, so reminders with status 0 are included.
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " ORDER BY reminder";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Returns up to limit Monday reminders ordered by time, leaving out rows whose done list
	 * contains doneDate. Status is not checked. The other six day methods below repeat this query
	 * for their own column.
	 */
	public List<Reminder> getAllMonday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Monday";
		// The limit is joined in as an int. In SQLite a negative LIMIT means no limit, and 0
		// returns no rows.
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Monday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		// The date is wrapped in % wildcards, so any substring match excludes the row. For
		// example, with a list "d1,d2" and doneDate "d2" the row is skipped, and doneDate "d1"
		// would also skip a row whose list holds "d10". A row whose done column is NULL gives NULL
		// for NOT LIKE, so it is not returned either.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Tuesday column.
	 */
	public List<Reminder> getAllTuesday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Tuesday";
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Tuesday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Wednesday column.
	 */
	public List<Reminder> getAllWednesday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Wednesday";
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Wednesday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Thursday column.
	 */
	public List<Reminder> getAllThurday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Thursday";
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Thursday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Friday column. Here the database is opened before
	 * the query text is built, which makes no difference to the result.
	 */
	public List<Reminder> getAllFriday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Friday";
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit ;
		Log.d("TestData", "Friday Query : " + selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Saturday column.
	 */
	public List<Reminder> getAllSaturday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Saturday";
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Saturday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Same as getAllMonday, but filters on the Sunday column.
	 */
	public List<Reminder> getAllSunday(int limit, String doneDate) {
		List<Reminder> reminderList = new ArrayList<>();
		String weekDay = "Sunday";
		String selectQuery = "SELECT * FROM " + TABLE_NAME_REMINDER + " WHERE "
				+ weekDay + " " + "= " + " 1" + " AND " + KEY_REMINDER_DONE_DATE + " NOT LIKE ?" + " ORDER BY reminder LIMIT " + limit;
		Log.d("TestData", "Sunday Query : " + selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + doneDate + "%" });
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = new Reminder();
				reminder.setId_reminder(cursor.getString(0));
				reminder.setMonday(cursor.getInt(1));
				reminder.setTuesday(cursor.getInt(2));
				reminder.setWednesday(cursor.getInt(3));
				reminder.setThursday(cursor.getInt(4));
				reminder.setFriday(cursor.getInt(5));
				reminder.setSaturday(cursor.getInt(6));
				reminder.setSunday(cursor.getInt(7));
				reminder.setReminder(cursor.getString(8));
				reminder.setStatus(cursor.getInt(9));
				reminder.setReminderTimeId(cursor.getString(10));
				reminder.setReminderDoneDate(cursor.getString(11));

				reminderList.add(reminder);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return reminderList;
	}

	/**
	 * Every row is set to status 1, so all reminders appear again in getAllActiveReminder. Errors are
	 * printed and dropped.
	 */
	public void updateStatusReminder() {
		try {
			List<Reminder> reminders = getAllActiveReminder();
			SQLiteDatabase db = this.getWritableDatabase();
			// The statement has no WHERE clause, so rows set to 0 by updateStatusByIdAndReminder
			// are reactivated together with all the others.
			db.execSQL("UPDATE " + TABLE_NAME_REMINDER + " SET " + KEY_STATUS + " = 1");
			db.close();
			reminders = getAllActiveReminder();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the inventory text to the medicine row with this id and changes no other column. An
	 * unknown id updates nothing. The read before the write runs and closes before the write
	 * handle is taken.
	 */
	public void updateInventoryById(String id, String inventory) {
		Medicines medicines = getMedicineById(id);
		SQLiteDatabase db = this.getWritableDatabase();
		// Both values are bound as parameters, so the inventory is stored as text whatever it
		// contains.
		db.execSQL("UPDATE " + TABLE_NAME + " SET " + KEY_INVENTORY + " = ? WHERE " + KEY_ID + " = ? ",
				new Object[] { String.valueOf(inventory), String.valueOf(id) });
		db.close();
		medicines = getMedicineById(id);

	}

	/**
	 * Status 0 hides this reminder from getAllActiveReminder until updateStatusReminder sets every row
	 * back to 1.
	 */
	public void updateStatusByIdAndReminder(String id, String reminder) {
		// Only the row matching both id and time is set to 0, so other times of the same reminder
		// keep their status.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + TABLE_NAME_REMINDER + " SET " + KEY_STATUS
				+ " = 0 WHERE " + KEY_ID_REMINDER + " = ?" + " AND "
				+ KEY_REMINDER + " = ?", new Object[] { String.valueOf(id), String.valueOf(reminder) });
		db.close();

	}

	/**
	 * Deletes by name, so every medicine row with that name goes, whatever its id.
	 */
	public void delete(Medicine medicine) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_NAME + "=?",
				new String[] { medicine.getName() });
		db.close(); // Closing database connection
	}

	/**
	 * Removes every time row that shares this reminder id.
	 */
	public void deleteReminderById(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME_REMINDER, KEY_ID_REMINDER + "=?", new String[] { id });
		db.close();
	}

	/**
	 * Touches only the medicine table, and rows in the reminder table stay as they are.
	 */
	public void deleteMedicineById(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_ID + "=?", new String[] { id });
		db.close();
	
	}

	/**
	 * Matches on the id alone, so all time rows of that reminder are removed, not only the one
	 * this object was read from.
	 */
	public void delete(Reminder reminder) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME_REMINDER, KEY_ID_REMINDER + "=?",
				new String[] { reminder.getId_reminder() });
		db.close(); // Closing database connection
	}

	/**
	 * Deletes by primary key, so at most one medicine row goes.
	 */
	public void delete(Medicines medicines) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, KEY_ID + "=?",
				new String[] { medicines.getId() });
		db.close(); // Closing database connection
	}

	/**
	 * Empties both tables but keeps their schema. Errors are printed and swallowed.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			db.delete(TABLE_NAME_REMINDER, null, null);
			db.close(); // Closing database connection
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one date to the done list of the row matching the reminder's id and time. The new
	 * list is built from the value held in the passed object, not reread from the database. For
	 * example, an object holding "d1" called with "d2" stores "d1,d2", but calling again with the
	 * same object and "d3" stores "d1,d3".
	 */
	public void addDoneSkipDate(Reminder reminder, String doneSkipDate) {
		try {
			// If the object's list is null, Java's string concatenation produces the text "null"
			// before the comma.
			String dateList = reminder.getReminderDoneDate() + "," + doneSkipDate;
			SQLiteDatabase db = this.getWritableDatabase();
			// Overwrites the whole done column with the joined list, on the row or rows whose id
			// and time both match.
			db.execSQL("UPDATE " + TABLE_NAME_REMINDER + " SET " + KEY_REMINDER_DONE_DATE + " = ? WHERE "
					+ KEY_ID_REMINDER + " = ?" + " AND "
					+ KEY_REMINDER + " = ?",
					new Object[] { dateList, String.valueOf(reminder.getId_reminder()), String.valueOf(reminder.getReminder()) });
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
