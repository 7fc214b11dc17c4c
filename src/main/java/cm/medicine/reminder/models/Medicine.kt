/*
 * Describes one medicine: text fields plus a MedicineSchedule and a MedicineIcon.
 */
package cm.medicine.reminder.models

data class Medicine (
    var name: String,
    var whenStatus: String,
    var inventory: String,
    var reminder: String,
    var note: String,
    var schedule: MedicineSchedule,
    var icon: MedicineIcon
)
