/*
 * Holds one medicine-list row; every field, including inventory, is a string.
 */
package cm.medicine.reminder.models

data class ListMedicine (
    var waktu: String,
    var name: String,
    var noteReminder: String,
    var inventory: String
)
