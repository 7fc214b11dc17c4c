/*
 * Holds one integer for each weekday, Monday through Sunday.
 */
package cm.medicine.reminder.models

data class MedicineSchedule (
    var monday: Int,
    var tuesday: Int,
    var wednesday: Int,
    var thursday: Int,
    var friday: Int,
    var saturday: Int,
    var sunday: Int
)
