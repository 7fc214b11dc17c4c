/*
 * Mutable row holder with a no-argument constructor, a positional one, and a getter and setter per
 * field. It does no checks, so values are stored exactly as given.
 */
package cm.medicine.reminder.models.sqlite;

/**
 * One row of t_data: a medicine with its stock and dosing. id is the local id, shared by its
 * Reminder rows as id_reminder; medicineId is the catalogue id and userMedicineId the server's
 * id. inventory is numeric text; capsule, pills and liquid are 0/1 flags.
 */
public class Medicines {
    /**
     * Kept as text although it is the local row id; Reminder.id_reminder must hold the same
     * string.
     */
    String id;
    String medicineId;
    String name;
    String whenStatus;
    /**
     * Numeric text, so any arithmetic on it needs parsing first.
     */
    String inventory;
    String note;
    /**
     * 0/1 flags stored as ints, unlike inventory, which is text.
     */
    int capsule;
    int pills;
    int liquid;
    String unit;
    /**
     * A plain int here, while the server reply sends dosage and notify_me_when as integer strings.
     */
    int dosage;
    int notifyMeWhen;
    String userMedicineId;

    /**
     * Leaves the ints at 0 and the strings null until setters fill them.
     */
    public Medicines() {
    }

    /**
     * Arguments follow the field order; capsule, pills, liquid, dosage and notifyMeWhen are all
     * ints, so swapping two of them still compiles.
     */
    public Medicines(String id, String medicineId, String name, String whenStatus, String inventory,
                     String note, int capsule, int pills, int liquid, String unit, int dosage,
                     int notifyMeWhen, String userMedicineId) {
        this.id = id;
        this.medicineId = medicineId;
        this.name = name;
        this.whenStatus = whenStatus;
        this.inventory = inventory;
        this.note = note;
        this.capsule = capsule;
        this.pills = pills;
        this.liquid = liquid;
        this.unit = unit;
        this.dosage = dosage;
        this.notifyMeWhen = notifyMeWhen;
        this.userMedicineId = userMedicineId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(String medicineId) {
        this.medicineId = medicineId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWhenStatus() {
        return whenStatus;
    }

    public void setWhenStatus(String whenStatus) {
        this.whenStatus = whenStatus;
    }

    public String getInventory() {
        return inventory;
    }

    public void setInventory(String inventory) {
        this.inventory = inventory;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getCapsule() {
        return capsule;
    }

    public void setCapsule(int capsule) {
        this.capsule = capsule;
    }

    public int getPills() {
        return pills;
    }

    public void setPills(int pills) {
        this.pills = pills;
    }

    public int getLiquid() {
        return liquid;
    }

    public void setLiquid(int liquid) {
        this.liquid = liquid;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getDosage() {
        return dosage;
    }

    public void setDosage(int dosage) {
        this.dosage = dosage;
    }

    public int getNotifyMeWhen() {
        return notifyMeWhen;
    }

    public void setNotifyMeWhen(int notifyMeWhen) {
        this.notifyMeWhen = notifyMeWhen;
    }

    public String getUserMedicineId() {
        return userMedicineId;
    }

    public void setUserMedicineId(String userMedicineId) {
        this.userMedicineId = userMedicineId;
    }
}
