/*
 * Builds a fixed list of ten ringtone entries, each pairing a display name with an integer code.
 */
@file:JvmName("RingtonesKt")

package cm.medicine.reminder.models

import java.util.ArrayList

/**
 * Each call makes a new list, so a caller can change it without affecting later calls.
 */
fun Ringtones(): ArrayList<RingtonesList> {
    val listRingtones = ArrayList<RingtonesList>()

    // Entries are added in code order, so index i holds code i + 1; for example, index 0 is
    // Ringtone 1 with code 1.
    listRingtones.add(
        RingtonesList(
            "Ringtone 1",
            1
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 2",
            2
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 3",
            3
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 4",
            4
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 5",
            5
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 6",
            6
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 7",
            7
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 8",
            8
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 9",
            9
        )
    )

    listRingtones.add(
        RingtonesList(
            "Ringtone 10",
            10
        )
    )

    return listRingtones
}
