/*
 * Wraps one optional reminder string, which is null unless set.
 */
package cm.medicine.reminder.models

data class Reminder (
    var reminder: String? = null
)
