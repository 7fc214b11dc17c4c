/*
 * Builds a fixed sample list of four ListMedicine rows for Vitamin C that differ only in waktu and
 * inventory.
 */
@file:JvmName("MedicineKt")

package cm.medicine.reminder.models

import java.util.ArrayList

/**
 * Shares its name with the Medicine class, and a call with no arguments resolves to this function;
 * each call returns a new mutable list.
 */
fun Medicine(): ArrayList<ListMedicine> {
    val listMedicine = ArrayList<ListMedicine>()

    listMedicine.add(
        ListMedicine(
            "9:00 AM",
            "Vitamin C",
            "Taken After Before Eating",
            "4"
        )
    )

    listMedicine.add(
        ListMedicine(
            "10:00 AM",
            "Vitamin C",
            "Taken After Before Eating",
            "5"
        )
    )

    listMedicine.add(
        ListMedicine(
            "11:00 AM",
            "Vitamin C",
            "Taken After Before Eating",
            "3"
        )
    )

    listMedicine.add(
        ListMedicine(
            "12:00 AM",
            "Vitamin C",
            "Taken After Before Eating",
            "7"
        )
    )

    return listMedicine
}
