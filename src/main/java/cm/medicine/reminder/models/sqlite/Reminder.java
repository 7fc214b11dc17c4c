/*
 * Mutable holder for one reminder time, with a getter and setter per field and a positional
 * constructor. It stores values unchecked, and its accessors keep id_reminder's underscore name.
 */
package cm.medicine.reminder.models.sqlite;

/**
 * One row of t_data_reminder: one time ("HH:mm") of the medicine whose id is id_reminder, with
 * its 0/1 weekday flags, status (1 active; 0 hidden until the next day's reset), the server's
 * time id and the comma-separated dates on which it was marked done or skipped.
 */
public class Reminder {
    /**
     * Holds the same string as the owning Medicines.id, which links each time to its medicine.
     */
    String id_reminder;
    /**
     * A 24-hour "HH:mm" text.
     */
    String reminder;
    /**
     * One 0/1 flag per weekday; each Reminder row carries its own set.
     */
    int monday;
    int tuesday;
    int wednesday;
    int thursday;
    int friday;
    int saturday;
    int sunday;
    int status;
    String reminderTimeId;
    /**
     * One string, not a list: dates are joined with commas, so a single date must never contain a
     * comma.
     */
    String reminderDoneDate;

    /**
     * Ints start at 0, so a new Reminder is inactive and set for no weekday until setters fill it.
     */
    public Reminder() {
    }

    /**
     * The seven weekday ints come Monday first, then status, all of type int, so a shifted
     * argument still compiles.
     */
    public Reminder(String id_reminder, String reminder, int monday, int tuesday, int wednesday,
                    int thursday, int friday, int saturday, int sunday, int status,
                    String reminderTimeId, String reminderDoneDate) {
        this.id_reminder = id_reminder;
        this.reminder = reminder;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
        this.status = status;
        this.reminderTimeId = reminderTimeId;
        this.reminderDoneDate = reminderDoneDate;
    }

    public String getId_reminder() {
        return id_reminder;
    }

    public void setId_reminder(String id_reminder) {
        this.id_reminder = id_reminder;
    }

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public int getMonday() {
        return monday;
    }

    public void setMonday(int monday) {
        this.monday = monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public void setThursday(int thursday) {
        this.thursday = thursday;
    }

    public int getFriday() {
        return friday;
    }

    public void setFriday(int friday) {
        this.friday = friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public void setSaturday(int saturday) {
        this.saturday = saturday;
    }

    public int getSunday() {
        return sunday;
    }

    public void setSunday(int sunday) {
        this.sunday = sunday;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReminderTimeId() {
        return reminderTimeId;
    }

    public void setReminderTimeId(String reminderTimeId) {
        this.reminderTimeId = reminderTimeId;
    }

    public String getReminderDoneDate() {
        return reminderDoneDate;
    }

    public void setReminderDoneDate(String reminderDoneDate) {
        this.reminderDoneDate = reminderDoneDate;
    }
}
