/*
 * Single-method callback interface whose onClick() takes no arguments and returns nothing.
 */
package cm.medicine.reminder.supports.listener

interface onClickDoneSkip {
    fun onClick()
}
