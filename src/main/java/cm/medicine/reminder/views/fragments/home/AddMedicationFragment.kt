/*
 * Collects a medicine's details from the add_medication layout and turns them into local rows,
 * weekly alarms and an upload. onCreateView resets the selections and rebuilds the helpers, and
 * each onResume rebuilds the adapters, click listeners and reminder grid. Taps on the day circles,
 * type buttons, eating dialog and time dialog only write fields of the fragment, and nothing is
 * saved until the add button runs addMedicine. That method checks the form, sets alarms, writes
 * Reminder and Medicines rows under one id and builds reminderTime, which addMedicineCallApi and
 * saveTODB read afterwards, so it must run first. Both upload paths end in finishAction, which
 * returns to HomeFragment.
 */
package cm.medicine.reminder.views.fragments.home

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import cm.medicine.reminder.R
import cm.medicine.reminder.models.MedicineItem
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.adapter.MedicineAutocompleteAdapter
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.supports.data.UploadDatabaseHandler
import cm.medicine.reminder.supports.listener.onRiminderListener
import cm.medicine.reminder.supports.service.AlarmReceiver
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.menu.HomeFragment
import cm.medicine.reminder.views.fragments.requireView
import cm.medicine.reminder.views.view_holder.ListReminderViewHolder

import com.kaopiz.kprogresshud.KProgressHUD

import java.util.ArrayList
import java.util.Calendar

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Form for adding one medicine: name, unit, dosage, type, weekdays, eating time and up to
 * MAX_REMINDER_TIMES reminder times. The medicine is saved locally and alarms are set, then it
 * is sent to the server, or queued in the upload database when offline or when the request fails.
 * Reminder rows call back through onRiminderListener.
 */
class AddMedicationFragment : Fragment(), onRiminderListener {

    /**
     * Opened on first use with the fragment's context. addMedicine writes Medicines and Reminder
     * rows here, and a successful server response later updates them by the local id.
     */
    val database: DatabaseHandler by lazy { DatabaseHandler(context) }
    /**
     * The !! means the first access must come while the fragment has a context. finishAction uses
     * it to clear the detail data.
     */
    val session: SessionData by lazy { SessionData(context!!) }
    /**
     * These three are set in reset, so the progress dialog, the upload queue and the user store
     * belong to the activity of the latest view creation.
     */
    lateinit var kpProgressHUD: KProgressHUD
    lateinit var uploadDatabaseHandler: UploadDatabaseHandler
    lateinit var storeUserData: StoreUserData

    val adapterOnOff: ArrayAdapter<CharSequence> by lazy {
        // Create an ArrayAdapter using the string array and a default spinner layout
        val adapter = ArrayAdapter.createFromResource(activity, R.array.item_on_off,
                R.layout.simple_spinner_item
        )
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        adapter
    }

    val adapterBeforeAfter: ArrayAdapter<CharSequence> by lazy {
        val adapter = ArrayAdapter.createFromResource(activity, R.array.item_before_after,
                R.layout.simple_list_item_1
        )
        adapter
    }
    /**
     * Stays empty unless a suggestion is picked in the name field. It then holds that suggestion's
     * id until reset, even if the name text is typed over afterwards.
     */
    var medicineId: String = ""
    /**
     * Comma-joined HH:mm times built by addMedicine, e.g. "07:05,21:30". The API call and saveTODB
     * both send it, and the server's timer list is matched against it by index.
     */
    var reminderTime: String = ""
    /**
     * Empty, "Before Eating" or "After Eating". Only the save button of showEatingDialog sets it,
     * and addMedicine does not require it.
     */
    var eatingWhen: String = ""
    /**
     * Each day has a Boolean for the toggle state and, below, an Int copy of 0 or 1. The Int copy
     * is what gets saved, sent and checked by setAlarm, and the click listeners keep the two in
     * step.
     */
    var isEnableMo: Boolean = false
    var isEnableTu: Boolean = false
    var isEnableWed: Boolean = false
    var isEnableTh: Boolean = false
    var isEnableFri: Boolean = false
    var isEnableSat: Boolean = false
    var isEnableSu: Boolean = false
    /**
     * At most one of the three type flags is true. The matching Int in isCapsule, isPills or
     * isLiquid is then 1 and picks the type string sent to the server.
     */
    var isCapsuleEnable: Boolean = false
    var isPillsEnable: Boolean = false
    var isLiquidEnable: Boolean = false
    var mo: Int = 0
    var tu: Int = 0
    var wed: Int = 0
    var th: Int = 0
    var fri: Int = 0
    var sat: Int = 0
    var su: Int = 0
    var isCapsule: Int = 0
    var isPills: Int = 0
    var isLiquid: Int = 0
    lateinit var medicineAutocompleteAdapter: MedicineAutocompleteAdapter
    /**
     * Number of real times the grid may hold. Once that many are in it, showTimeDialog drops the
     * placeholder.
     */
    var MAX_REMINDER_TIMES = Utils.MAX_REMINDER_TIMES
    /**
     * Set by setListReminder, which initView calls right after initListener, so it exists before
     * any add click can arrive. addMedicine reads it with !!.
     */
    var adapterReminder: Adapter<String, ListReminderViewHolder>? = null

    /**
     * Scratch values: setAlarm writes day before each call, and addMedicine writes hour and minute
     * while parsing each time.
     */
    var day: Int = 0
    var hour: Int = 0
    var minute: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.setTheme(activity!!)
        // Runs on every view creation, so a reused fragment instance starts with no day, type or
        // picked medicine. It also rebuilds the helpers bound to the current activity.
        reset()
        return inflater.inflate(R.layout.add_medication, container, false)
    }

    /**
     * Clears every day and type selection, the eating choice and the picked medicine id, then
     * builds fresh helpers for the current activity. It does not touch the text fields, the button
     * backgrounds or the reminder grid.
     */
    fun reset() {
        isEnableMo = false
        isEnableTu = false
        isEnableWed = false
        isEnableTh = false
        isEnableFri = false
        isEnableSat = false
        isEnableSu = false
        isCapsuleEnable = false
        isPillsEnable = false
        isLiquidEnable = false
        mo = 0
        tu = 0
        wed = 0
        th = 0
        fri = 0
        sat = 0
        su = 0
        isCapsule = 0
        isPills = 0
        isLiquid = 0
        eatingWhen = ""
        medicineId = ""
        storeUserData = StoreUserData(activity)
        uploadDatabaseHandler = UploadDatabaseHandler(activity)
        // Not cancellable, so the spinner stays up until onResponse or onFailure dismisses it.
        kpProgressHUD = KProgressHUD(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
    }

    /**
     * Fills the unit spinner from a fixed list and keeps three labels in step with the chosen
     * unit. Any exception is only printed.
     */
    private fun setupUnitsList() {
        try {
            val unitList: ArrayList<String> = ArrayList()
            unitList.add("Pill(s)")
            unitList.add("Capsule(s)")
            unitList.add("Drop(s)")
            unitList.add("Gram(s)")
            unitList.add("Injection(s)")
            unitList.add("Milligram(s)")
            unitList.add("Milliliter(s)")
            unitList.add("Unit(s)")
            unitList.add("Piece(s)")

            val adapter = ArrayAdapter<String>(activity, R.layout.simple_list_item_1, unitList)
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_unit).setAdapter(adapter)
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_unit)?.setOnItemSelectedListener(
                    object : AdapterView.OnItemSelectedListener {
                        // position indexes unitList, the same list the adapter shows. Picking
                        // "Drop(s)" sets the labels to "Drop(s)", "Drop(s) per take" and "Drop(s)
                        // are left".
                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, rowId: Long) {
                            requireView().findViewById<TextView>(R.id.text_inventory_take).setText(unitList[position])
                            requireView().findViewById<TextView>(R.id.text_dosage_take).setText(unitList[position] + " per take")
                            requireView().findViewById<TextView>(R.id.text_notify_when).setText(unitList[position] + " are left")
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Binds a MedicineAutocompleteAdapter, built on an empty list, to the name field. Suggestions
     * are requested after two typed characters.
     */
    private fun setupAutoCompleteList() {
        try {

            val medicineItems: ArrayList<MedicineItem.DataBean> = ArrayList()
            medicineAutocompleteAdapter = MedicineAutocompleteAdapter(context!!, R.layout.list_item, medicineItems)
            requireView().findViewById<AutoCompleteTextView>(R.id.name).setAdapter(medicineAutocompleteAdapter)
            requireView().findViewById<AutoCompleteTextView>(R.id.name).setThreshold(2)
            requireView().findViewById<AutoCompleteTextView>(R.id.name).setOnItemClickListener(
                    object : android.widget.AdapterView.OnItemClickListener {
                        override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                            // Picking a suggestion only stores its id. The name text itself is
                            // read again from the field by addMedicine and by the upload calls.
                            val selectedItem = medicineAutocompleteAdapter.getSelectedItem(position)
                            medicineId = selectedItem.id

                        }
                    }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Runs initView on every resume, so the adapters, listeners and reminder grid are built again
     * each time, and any times picked before are replaced by the single placeholder. The day and
     * type fields are not reset here.
     */
    override fun onResume() {
        super.onResume()
        if (adapterReminder != null) {
            adapterReminder?.notifyDataSetChanged()
        }
        initView()
    }

    /**
     * Called from a reminder row with its index. The time dialog then replaces that entry or,
     * through Remove, deletes it.
     */
    override fun onEdit(position: Int) {
        showTimeDialog(true, position)
    }

    override fun onAddReminder() {
        // -1 marks a new entry, so showTimeDialog offers no Remove button for it.
        showTimeDialog(false, -1)
    }


    /**
     * Empties only the name, inventory and note fields. Dosage, notify-when, the unit and all
     * selections are left as they are.
     */
    fun clear() {
        requireView().findViewById<AutoCompleteTextView>(R.id.name).setText("")
        requireView().findViewById<EditText>(R.id.inventory).setText("")
        requireView().findViewById<EditText>(R.id.add_note).setText("")
    }

    /**
     * Order: adapters first, then the toolbar and listeners, then the reminder grid that
     * addMedicine reads.
     */
    private fun initView() {
        initAdapter()
        requireView().findViewById<View>(R.id.toolbar).findViewById<AppCompatTextView>(R.id.title).setText("Medicine Details")
        requireView().findViewById<View>(R.id.toolbar).findViewById<LinearLayout>(R.id.menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (context as MainActivity).openDrawer()
            }

        })
        initListener()
        setListReminder()
    }


    /**
     * Autocomplete first, then units. Each one catches and prints its own exceptions, so a failure
     * in one does not stop the other.
     */
    private fun initAdapter() {
        setupAutoCompleteList()
        setupUnitsList()
    }

    /**
     * Reads the form and checks it in three stages: name, inventory, dosage and notify-when must
     * not be empty, then at least one day, then a type. Each failed stage shows the same toast and
     * saves nothing. On success it sets alarms and writes local rows before any upload starts.
     */
    private fun addMedicine() {
        val name = requireView().findViewById<AutoCompleteTextView>(R.id.name).text.toString()
        val whenEat = eatingWhen
        val inventory = requireView().findViewById<EditText>(R.id.inventory).text.toString()
        // An empty dosage or notify-when field becomes 0 here. The check below refuses empty ones,
        // so that 0 is never saved.
        val dosage = if (requireView().findViewById<EditText>(R.id.dosage).text.toString().length == 0) 0
        else requireView().findViewById<EditText>(R.id.dosage).text.toString().toInt()
        val notify = if (requireView().findViewById<EditText>(R.id.notify_when).text.toString().length == 0) 0
        else requireView().findViewById<EditText>(R.id.notify_when).text.toString().toInt()
        val unit = requireView().findViewById<AppCompatSpinner>(R.id.spinner_unit).selectedItem.toString()
        val note = requireView().findViewById<EditText>(R.id.add_note).text.toString()

        if (!name.isEmpty() && !inventory.isEmpty() && (requireView().findViewById<EditText>(R.id.dosage).text.toString().length != 0)
                && (requireView().findViewById<EditText>(R.id.notify_when).text.toString().length != 0)) {
            if (mo == 1 || tu == 1 || wed == 1 || th == 1 || fri == 1 || sat == 1 || su == 1) {
                if (isCapsule == 1 || isPills == 1 || isLiquid == 1) {

                    // The current time in milliseconds, as a string, is the local id shared by
                    // every Reminder row, the Medicines row and every alarm of this medicine.
                    val calendar = Calendar.getInstance()
                    var idReminder = calendar.timeInMillis.toString()
                    // Holds the picked times as HH:mm and may hold an empty entry, like the
                    // placeholder seeded in setListReminder. Empty entries are skipped below.
                    val list = adapterReminder!!.getmData()
                    var time = ""
                    // The list of times starts empty on every tap, so a second tap after a refused
                    // save sends each time once.
                    reminderTime = ""
                    for (entry: String in list) {
                        if (entry.length > 0) {
                            // Entries come from showTimeDialog as "HH:mm", so the split gives two
                            // numeric parts: "07:05" becomes hour 7 and minute 5.
                            val split = entry.split(":")
                            hour = split.get(0).toInt()
                            minute = split.get(1).toInt()
                            // One alarm per chosen day for this time. With two times and three
                            // days, six alarms are set under the same id.
                            setAlarm(hour, minute, idReminder, name)
                            var mHour: String = hour.toString()
                            var mMinute: String = minute.toString()
                            // Zero-padding restores the two-digit form: 7 and 5 become "07:05",
                            // matching what the picker produced.
                            if (hour < 10) mHour = "0" + hour else {
                                mHour = hour.toString()
                            }
                            if (minute < 10) mMinute = "0" + minute else {
                                mMinute = minute.toString()
                            }
                            time = mHour + ":" + mMinute
                            if (reminderTime.length > 0) {
                                reminderTime += ","
                            }
                            reminderTime += time
                            // One Reminder row per time, all sharing the id and the current day
                            // flags.
                            database.saveReminder(Reminder(idReminder, time, mo, tu, wed, th, fri, sat, su, 1, "0", ""))

                        }
                    }

                    // The medicine row is keyed by the same id that addMedicineCallApi later
                    // passes to updateMedicineDetail.
                    val medicineDetail = Medicines(idReminder, medicineId, name, whenEat, inventory, note, isCapsule, isPills, isLiquid, unit, dosage, notify, "")
                    database.saveMedicine(medicineDetail)
                    // Runs after the loop, so both upload paths find reminderTime filled.
                    addMedicineCallApi(idReminder)

                } else {
                    Toast.makeText(activity, "You must fill all the items above", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, "You must fill all the items above", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, "You must fill all the items above", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Wires the eating dialog, the add and cancel buttons, the three type buttons and the seven
     * day circles. Apart from add and cancel, every handler only changes fields and backgrounds.
     */
    private fun initListener() {
        requireView().findViewById<TextView>(R.id.text_before_after).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        showEatingDialog()
                    }
                }
        )

        requireView().findViewById<AppCompatButton>(R.id.button_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A user who is not premium is refused once eight or more medicines are stored.
                // With eight saved, the ninth add shows the limit toast and addMedicine does not
                // run.
                if (database.allMedicines.size >= 8 && !Utils.getSession(activity).isPremium()) {
                    Toast.makeText(activity, "Medicine limit reached, upgrade to add unlimited medicine", Toast.LENGTH_LONG).show()
                } else {
                    addMedicine()
                }

            }
        })

        requireView().findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener(object : View.OnClickListener {
            // Leaves without saving anything entered on this form.
            override fun onClick(view: View) {
                (context as MainActivity).changeFragment(HomeFragment())
            }
        })

        // The three type buttons act as one exclusive choice. Tapping the selected one clears all
        // three, and tapping another selects it and greys the rest. The Boolean and Int copies are
        // always written together.
        requireView().findViewById<Button>(R.id.capsule).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isCapsuleEnable) {
                    isLiquidEnable = false
                    isCapsuleEnable = false
                    isPillsEnable = false
                    isLiquid = 0
                    isPills = 0
                    isCapsule = 0
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey))
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey))
                } else if (!isCapsuleEnable) {
                    isCapsuleEnable = true
                    isPillsEnable = false
                    isLiquidEnable = false
                    isCapsule = 1
                    isPills = 0
                    isLiquid = 0
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_clicked))
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey))
                }
            }
        })

        // Same exclusive rule as the capsule button, with pills as the chosen type.
        requireView().findViewById<Button>(R.id.pills).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isPillsEnable) {
                    isLiquidEnable = false
                    isCapsuleEnable = false
                    isPillsEnable = false
                    isLiquid = 0
                    isPills = 0
                    isCapsule = 0
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey))
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey))
                } else if (!isPillsEnable) {
                    isCapsuleEnable = false
                    isPillsEnable = true
                    isLiquidEnable = false
                    isCapsule = 0
                    isPills = 1
                    isLiquid = 0
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray))
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_clicked))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey))
                }
            }
        })

        // Same exclusive rule again, with liquid as the chosen type.
        requireView().findViewById<Button>(R.id.liquid).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isLiquidEnable) {
                    isLiquidEnable = false
                    isCapsuleEnable = false
                    isPillsEnable = false
                    isLiquid = 0
                    isPills = 0
                    isCapsule = 0
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey))
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey))
                } else if (!isLiquidEnable) {
                    isCapsuleEnable = false
                    isPillsEnable = false
                    isLiquidEnable = true
                    isCapsule = 0
                    isPills = 0
                    isLiquid = 1
                    requireView().findViewById<Button>(R.id.capsule).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray))
                    requireView().findViewById<Button>(R.id.pills).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey))
                    requireView().findViewById<Button>(R.id.liquid).setBackground(ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_clicked))
                }
            }
        })

        // Each day circle flips its own flag and its 0/1 copy and swaps between the gray and blue
        // circle. The days are independent of each other.
        requireView().findViewById<TextView>(R.id.day_mo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableMo) {
                    isEnableMo = false
                    mo = 0
                    requireView().findViewById<TextView>(R.id.day_mo).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableMo) {
                    isEnableMo = true
                    mo = 1
                    requireView().findViewById<TextView>(R.id.day_mo).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }

        })

        requireView().findViewById<TextView>(R.id.day_tu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableTu) {
                    isEnableTu = false
                    tu = 0
                    requireView().findViewById<TextView>(R.id.day_tu).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableTu) {
                    isEnableTu = true
                    tu = 1
                    requireView().findViewById<TextView>(R.id.day_tu).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }
        })

        requireView().findViewById<TextView>(R.id.day_wed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableWed) {
                    isEnableWed = false
                    wed = 0
                    requireView().findViewById<TextView>(R.id.day_wed).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableWed) {
                    isEnableWed = true
                    wed = 1
                    requireView().findViewById<TextView>(R.id.day_wed).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }

        })

        requireView().findViewById<TextView>(R.id.day_th).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableTh) {
                    isEnableTh = false
                    th = 0
                    requireView().findViewById<TextView>(R.id.day_th).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableTh) {
                    isEnableTh = true
                    th = 1
                    requireView().findViewById<TextView>(R.id.day_th).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }
        })

        requireView().findViewById<TextView>(R.id.day_fri).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableFri) {
                    isEnableFri = false
                    fri = 0
                    requireView().findViewById<TextView>(R.id.day_fri).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableFri) {
                    isEnableFri = true
                    fri = 1
                    requireView().findViewById<TextView>(R.id.day_fri).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }
        })

        requireView().findViewById<TextView>(R.id.day_sat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableSat) {
                    isEnableSat = false
                    sat = 0
                    requireView().findViewById<TextView>(R.id.day_sat).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableSat) {
                    isEnableSat = true
                    sat = 1
                    requireView().findViewById<TextView>(R.id.day_sat).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }
        })

        // Sunday's su value maps to day 7 in setAlarm.
        requireView().findViewById<TextView>(R.id.day_su).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isEnableSu) {
                    isEnableSu = false
                    su = 0
                    requireView().findViewById<TextView>(R.id.day_su).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray))
                } else if (!isEnableSu) {
                    isEnableSu = true
                    su = 1
                    requireView().findViewById<TextView>(R.id.day_su).setBackground(ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue))
                }
            }
        })

    }

    /**
     * Sets one alarm per enabled day at h:minute, numbering the days 1 for mo through 7 for su.
     * With only wed and sat set, it makes two calls, with day 3 and day 6. Each call uses a new
     * NotificationHelper and passes the shared id and the medicine name.
     */
    private fun setAlarm(h: Int, minute: Int, mReminderID: String, medicineName: String) {
        if (mo == 1) {
            day = 1
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }

        if (tu == 1) {
            day = 2
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
        if (wed == 1) {
            day = 3
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
        if (th == 1) {
            day = 4
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
        if (fri == 1) {
            day = 5
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
        if (sat == 1) {
            day = 6
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
        if (su == 1) {
            day = 7
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(context!!, AlarmReceiver::class.java, h, minute, day, mReminderID, medicineName)
        }
    }

    /**
     * Last step of a finished save: it clears the session's detail data and three fields, then
     * swaps to a new HomeFragment.
     */
    private fun finishAction() {
        session.clearDataDetail()
        clear()
        (context as MainActivity).changeFragment(HomeFragment())
    }

    /**
     * Cleared after each finished save, just before finishAction.
     */
    var gridTimes: ArrayList<String> = ArrayList()

    /**
     * Starts a three-column grid with one empty placeholder entry. The same list is passed twice
     * to AddMedicationReminderAdapter.
     */
    private fun setListReminder() {
        val mData: ArrayList<String> = ArrayList()
        mData.add("")

        requireView().findViewById<RecyclerView>(R.id.list_reminder).setLayoutManager(GridLayoutManager(context, 3))
        adapterReminder = AddMedicationReminderAdapter(this, mData, R.layout.item_view_reminder_1, ListReminderViewHolder::class.java, String::class.java, mData)
        requireView().findViewById<RecyclerView>(R.id.list_reminder).setAdapter(adapterReminder)

    }

    /**
     * Opens a 24-hour picker set to the current time. For an edit, the picked time replaces the
     * entry at position. For a new time, it is inserted at the front.
     */
    private fun showTimeDialog(mIsEdit: Boolean, position: Int) {
        val calendar: Calendar = Calendar.getInstance()
        val mTimePicker = TimePickerDialog(context, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
                val mHour: String
                val mMinute: String

                // Pads to HH:mm, so 9 and 0 give "09:00", the form addMedicine splits on the
                // colon.
                if (hour < 10) mHour = "0" + hour else {
                    mHour = hour.toString()
                }
                if (minute < 10) mMinute = "0" + minute else {
                    mMinute = minute.toString()
                }
                val dateString = "$mHour:$mMinute"
                if (mIsEdit) {
                    adapterReminder?.updateItem(position, dateString)
                } else if (!mIsEdit) {
                    // Inserting at 0 keeps the placeholder last. With MAX_REMINDER_TIMES of 3, the
                    // third insert makes 4 items, so the last item (the placeholder) is removed and
                    // no further time can be added.
                    adapterReminder?.insertData(0, dateString)
                    if (adapterReminder != null && adapterReminder?.itemCount == MAX_REMINDER_TIMES + 1) {
                        adapterReminder?.removeData(adapterReminder?.itemCount!! - 1)
                    }

                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
        // An existing row gets a Remove button, which exists only once the dialog is shown.
        if (position != -1) mTimePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove", null as DialogInterface.OnClickListener?)
        mTimePicker.show()
        // getButton returns null when no neutral button was set, as for a new entry, so the
        // listener is attached only for edits. Replacing the listener after show means the Remove
        // button closes the dialog only through the dismiss below.
        val btn = mTimePicker.getButton(DialogInterface.BUTTON_NEUTRAL)
        btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (position != -1) {
                    // Removes the entry at the index the row reported.
                    adapterReminder?.removeData(position)
                }
                mTimePicker.dismiss()
            }
        })
    }

    /**
     * Offline, everything goes to the upload database through saveTODB. Online, the full form is
     * posted and the local rows are updated with server ids on success; a request that fails is
     * queued through saveTODB too.
     */
    private fun addMedicineCallApi(mReminderId: String) {
        try {
            if (!NetworkUtil.isConnected(activity)) {
                saveTODB(mReminderId)
            } else {
                kpProgressHUD.show()
                // The type string follows the exclusive selection, with capsule checked first.
                // addMedicine calls this only after one type is chosen.
                var medicineType = ""
                if (isCapsule == 1) {
                    medicineType = "Capsule"
                } else if (isPills == 1) {
                    medicineType = "Pills"
                } else if (isLiquid == 1) {
                    medicineType = "Liquid"
                }
                // If the stored user id is null, the !! below throws, the outer catch only prints
                // it, and the form stays open.
                val userId = storeUserData.getUser(Utils.USER).userId
                // The form fields are read again here rather than passed from addMedicine, so the
                // request reflects the views at the time of this call.
                Utils.callApi().addMedicineReminder(userId!!, medicineId, mReminderId,
                        requireView().findViewById<AutoCompleteTextView>(R.id.name).text.toString(),
                        requireView().findViewById<EditText>(R.id.inventory).text.toString(),
                        eatingWhen, medicineType, mo, tu, wed, th, fri, sat, su, reminderTime,
                        requireView().findViewById<AppCompatSpinner>(R.id.spinner_unit).selectedItem.toString(),
                        requireView().findViewById<EditText>(R.id.dosage).text.toString(),
                        requireView().findViewById<EditText>(R.id.notify_when).text.toString(),
                        requireView().findViewById<EditText>(R.id.add_note).text.toString())
                        .enqueue(object : Callback<ResponseBody> {
                            // The medicine and its reminders are already in the local database from
                            // addMedicine; a failed request queues them for upload, as offline.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                if (kpProgressHUD.isShowing) {
                                    kpProgressHUD.dismiss()
                                }
                                saveTODB(mReminderId)
                            }

                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                if (kpProgressHUD.isShowing) {
                                    kpProgressHUD.dismiss()
                                }
                                try {
                                    // A null body, or text that is not JSON, throws inside this
                                    // try and is only printed.
                                    val mResponse = response.body()?.string()
                                    val jsonObject = JSONObject(mResponse)

                                    // Only a true success ends the screen. With success false, the
                                    // form stays and the server's message is shown below.
                                    if (jsonObject.getBoolean("success")) {

                                        // The server's reminder_id is stored against the local
                                        // millisecond id of the medicine.
                                        val mReminderIdServer = jsonObject.getString("reminder_id")
                                        val timer = jsonObject.getJSONArray("timer")
                                        database.updateMedicineDetail(mReminderId, mReminderIdServer)
                                        val times = reminderTime.split(",")
                                        try {
                                            // Pairs by index: the i-th timer object goes with the
                                            // i-th time of reminderTime, so timer 1 goes with
                                            // "21:30" in "07:05,21:30". If the server returns more
                                            // timers than times, the index past the end throws and
                                            // the remaining updates are skipped.
                                            for (i: Int in 0..(timer.length() - 1)) {
                                                database.updateMedicineReminderTimeDetail(mReminderId, times[i], timer.getJSONObject(i).getString("timer_id"))
                                            }
                                            database.getAllReminderById(mReminderId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        gridTimes.clear()
                                        finishAction()

                                    }
                                    // Shown for both success and failure answers. On success it
                                    // comes after finishAction.
                                    Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Queues the whole form as one upload row keyed by the local id, then shows a toast and
     * leaves. Days are stored as "0" or "1" strings, and the times as the comma-joined
     * reminderTime.
     */
    private fun saveTODB(mReminderId: String) {
        try {

            var medicineType = ""
            if (isCapsule == 1) {
                medicineType = "Capsule"
            } else if (isPills == 1) {
                medicineType = "Pills"
            } else if (isLiquid == 1) {
                medicineType = "Liquid"
            }
            val userId = storeUserData.getUser(Utils.USER).userId
            val values = ContentValues()
            values.put("user_id", userId)
            // user_medicine_id is written empty, and is_edit is written as "0", for every row
            // queued from this form.
            values.put("user_medicine_id", "")
            values.put("medicine_id", medicineId)
            values.put("reminder_id", mReminderId)
            values.put("medicine_name", requireView().findViewById<AutoCompleteTextView>(R.id.name).text.toString())
            values.put("inventory", requireView().findViewById<EditText>(R.id.inventory).text.toString())
            values.put("when_medicine", eatingWhen)
            values.put("type", medicineType)
            values.put("monday", mo.toString())
            values.put("tuesday", tu.toString())
            values.put("wednesday", wed.toString())
            values.put("thursday", th.toString())
            values.put("friday", fri.toString())
            values.put("saturday", sat.toString())
            values.put("sunday", su.toString())
            values.put("time", reminderTime)
            values.put("unit", requireView().findViewById<AppCompatSpinner>(R.id.spinner_unit).selectedItem.toString())
            values.put("dosage", requireView().findViewById<EditText>(R.id.dosage).text.toString())
            values.put("notify_me_when", requireView().findViewById<EditText>(R.id.notify_when).text.toString())
            values.put("note", requireView().findViewById<EditText>(R.id.add_note).text.toString())
            values.put("is_edit", "0")
            // If the save throws, the catch prints the error, neither the toast nor finishAction
            // runs, and the form stays open.
            uploadDatabaseHandler.saveMedicineReminder(values)
            Toast.makeText(activity, "Reminder added", Toast.LENGTH_LONG).show()
            gridTimes.clear()
            finishAction()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a dialog with two radio buttons. Save copies the checked choice into eatingWhen and
     * sets a short label on the form, and button_delete only closes the dialog.
     */
    private fun showEatingDialog() {
        try {
            val alertDialog = Dialog(activity)
            alertDialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_when_eating, null)
            alertDialog.setContentView(dialogView)
            dialogView.findViewById<AppCompatButton>(R.id.button_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    alertDialog.dismiss()
                }
            })
            dialogView.findViewById<AppCompatButton>(R.id.button_save).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // With neither radio button checked, eatingWhen and the label keep their old
                    // values.
                    if (dialogView.findViewById<RadioButton>(R.id.radioButton_after).isChecked) {
                        eatingWhen = "After Eating"
                        requireView().findViewById<TextView>(R.id.text_before_after).setText("After")
                    }
                    if (dialogView.findViewById<RadioButton>(R.id.radioButton_before).isChecked) {
                        eatingWhen = "Before Eating"
                        requireView().findViewById<TextView>(R.id.text_before_after).setText("Before")
                    }
                    alertDialog.dismiss()
                }
            })
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
