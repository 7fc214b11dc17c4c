/*
 * Holds three integer values: one for capsule, one for pills and one for liquid.
 */
package cm.medicine.reminder.models

data class MedicineIcon (
    var capsule: Int,
    var pills: Int,
    var liquid: Int
)
