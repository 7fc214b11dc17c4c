/*
 * Pairs a settings entry's display name with an integer code.
 */
package cm.medicine.reminder.models

data class SettingsList
    (
    var name: String,
    var code: Int
)
