/*
 * Callback pair: onEdit receives an item position, and onAddReminder takes no arguments.
 */
package cm.medicine.reminder.supports.listener

interface onRiminderListener {
    fun onEdit(position: Int)
    fun onAddReminder()
}
