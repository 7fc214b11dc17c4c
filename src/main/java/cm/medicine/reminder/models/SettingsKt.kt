/*
 * Returns a new list of three labelled settings, each with an integer code.
 */
@file:JvmName("SettingsKt")

package cm.medicine.reminder.models

import java.util.ArrayList

fun Settings(): ArrayList<SettingsList> {
    val settingsList = ArrayList<SettingsList>()

    // Codes run from 1 to 3 in insertion order: Vibration is 1, Light Theme is 2 and Dark Theme is
    // 3.
    settingsList.add(
        SettingsList(
            "Vibration",
            1
        )
    )

    settingsList.add(
        SettingsList(
            "Light Theme",
            2
        )
    )

    settingsList.add(
        SettingsList(
            "Dark Theme",
            3
        )
    )

    return settingsList
}
