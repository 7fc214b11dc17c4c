/*
 * Pairs a ringtone display name with its integer code.
 */
package cm.medicine.reminder.models

data class RingtonesList (
    var name: String,
    var code: Int
)
