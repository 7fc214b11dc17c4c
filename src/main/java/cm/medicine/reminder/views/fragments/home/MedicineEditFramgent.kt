/*
 * Shows an edit form for one stored medicine and its reminder times, fills it from the medicine
 * and reminder records held in SessionData, and on Update writes the edit to the local database,
 * reschedules its alarms and sends it to the server. initView copies the session records into the
 * form fields and the per-day and per-form flags, then builds the reminder-time grid, the unit
 * spinner, the name autocomplete and the click handlers. The grid adapter calls back through
 * onEdit and onAddReminder, which open a time picker that changes the grid in place. On Update,
 * alarms for the stored times are cancelled and those rows deleted, then new alarms and rows are
 * written from the grid, the medicine row is updated, and addMedicineCallApi uploads the edit or
 * falls back to saveTODB for the upload queue. Field pairs such as isEnableMo/mo and
 * isCapsuleEnable/isCapsule hold one choice twice, as a Boolean for the toggle and as the 0/1
 * value that is saved and sent, and each handler updates both.
 */
package cm.medicine.reminder.views.fragments.home

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ContentValues
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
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
import cm.medicine.reminder.views.view_holder.ListReminderViewHolder

import com.kaopiz.kprogresshud.KProgressHUD

import java.util.Calendar

import kotlinx.android.synthetic.main.add_medication.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements onRiminderListener so the reminder grid adapter can ask for a time to be edited or
 * added.
 */
class MedicineEditFramgent : Fragment() , onRiminderListener {

    /**
     * Opens the picker in edit mode; the chosen time replaces the grid item at position.
     */
    override fun onEdit(position: Int) {
        showTimeDialog(true, position)
    }

    /**
     * Opens the picker in add mode; the position argument is not used there, since new times go to
     * the front of the grid.
     */
    override fun onAddReminder() {
        showTimeDialog(false, 0)
    }


    /**
     * Init variable
     */
    var isCapsuleEnable = false
    /**
     * After any of the three form tap handlers, at most one of these Booleans is true; each is
     * mirrored by the matching 0/1 Int below.
     */
    var isLiquidEnable = false
    var isPillsEnable = false
    /**
     * True while that day's circle is blue; each is paired with the 0/1 day flag below, which is
     * what gets saved, scheduled and sent.
     */
    var isEnableMo = false
    var isEnableTu = false
    var isEnableWed = false
    var isEnableTh = false
    var isEnableFri = false
    var isEnableSat = false
    var isEnableSu = false
    /**
     * 0/1 form flags written to the medicine row; the upload turns them into a single type string,
     * checking capsule, then pills, then liquid.
     */
    var isCapsule = 0
    var isPills = 0
    var isLiquid = 0
    /**
     * Day flags, 1 for chosen and 0 otherwise; setAlarm and the cancel loop map them to day
     * numbers 1 for Monday through 7 for Sunday.
     */
    var mo = 0
    var tu = 0
    var wed = 0
    var th = 0
    var fri = 0
    var sat = 0
    var su = 0
    /**
     * Built on first use from context, so the first access must happen while the fragment is
     * attached.
     */
    val database: DatabaseHandler by lazy{DatabaseHandler(context)}
    /**
     * Comma-joined grid times such as "08:00,20:00", rebuilt on each Update tap; sent to the
     * server and the queue, and split again in onResponse to pair times with server timer ids.
     */
    var reminderTime = ""
    /**
     * Grid items: the stored times, plus a trailing "Add" tile while fewer than MAX_REMINDER_TIMES
     * are present; set by setListReminder.
     */
    var adapterReminder: Adapter<String, ListReminderViewHolder>? = null
    val adapterOnOff by lazy{
        // Spinner adapter over R.array.item_on_off, built from the activity the first time it is
        // read.
        val adapter = ArrayAdapter.createFromResource(activity, R.array.item_on_off,
                R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        adapter
    }
    val adapterBeforeAfter by lazy{ArrayAdapter.createFromResource(activity, R.array.item_before_after,
            R.layout.simple_list_item_1) }
    /**
     * Starts as the session record's medicineId as text; Kotlin's toString on a null value gives
     * "null". A pick in the name autocomplete replaces it.
     */
    var medicineId = ""
    /**
     * Before/after-eating text that is saved and sent; set in initView and by showEatingDialog.
     */
    var eatingWhen = ""
    lateinit var medicineAutocompleteAdapter: MedicineAutocompleteAdapter
    /**
     * dataDetail is the medicine record and dataReminderDetail its reminder settings; context!!
     * means the first read must happen while attached.
     */
    val session: SessionData by lazy {  SessionData(context!!)}
    lateinit var storeUserData: StoreUserData
    lateinit var uploadDatabaseHandler: UploadDatabaseHandler
    /**
     * Shown for the duration of the API call and dismissed in both callbacks;
     * setCancellable(false) keeps it up until then.
     */
    lateinit var kpProgressHUD: KProgressHUD

    /**
     * Emptied after a queued save.
     */
    var gridTimes = ArrayList<String>()
    /**
     * Written by the Update loop for each grid time just before setAlarm, so they hold the last
     * time processed.
     */
    var hour: Int = 0
    var minute:Int = 0
    /**
     * Read from Utils once per instance; caps how many times the grid accepts.
     */
    var MAX_REMINDER_TIMES: Int = Utils.MAX_REMINDER_TIMES

    /**
     * Day number 1 to 7 most recently passed by setAlarm.
     */
    var day: Int = 0


    /**
     * Sets the theme on the host activity before add_medication is inflated; activity!! throws if
     * the fragment is not attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.setTheme(activity!!)
        return inflater.inflate(R.layout.add_medication, container, false)
    }

    /**
     * The synthetic view properties such as toolbar and name look up views inside the fragment's
     * view, which exists only once onCreateView has returned, so initView runs here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView(){
        // These lateinit helpers must be set before the Update handler or the upload runs; both
        // read them.
        storeUserData = StoreUserData(activity)
        uploadDatabaseHandler = UploadDatabaseHandler(activity)
        kpProgressHUD = KProgressHUD(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
        toolbar.findViewById<AppCompatTextView>(R.id.title).text= "Medicine Details"
        // The cast requires the host activity to be MainActivity.
        toolbar.findViewById<LinearLayout>(R.id.menu).setOnClickListener {
            (context as MainActivity).openDrawer()
        }

        // A null session record leaves these values null; the day and form tests below then treat
        // them as off, because null != 1.
        medicineId = session.dataDetail?.medicineId.toString()
        val medicineName = session.dataDetail?.name
        val whenEating = session.dataDetail?.whenStatus
        val medicineInventory = session.dataDetail?.inventory
        val notes = session.dataDetail?.note

        // Each day counts as chosen only when stored as 1; any other value, null included, is off.
        val monday = session.dataReminderDetail?.monday
        val tuesday = session.dataReminderDetail?.tuesday
        val wednesday = session.dataReminderDetail?.wednesday
        val thursday = session.dataReminderDetail?.thursday
        val friday = session.dataReminderDetail?.friday
        val saturday = session.dataReminderDetail?.saturday
        val sunday = session.dataReminderDetail?.sunday

        val capsuleValue = session.dataDetail?.capsule
        val pillsValue = session.dataDetail?.pills
        val liquidValue = session.dataDetail?.liquid
        val dosageValue = session.dataDetail?.dosage
        val notifyMeWhen = session.dataDetail?.notifyMeWhen

        // Each of the seven day blocks sets the Boolean, the 0/1 flag and the circle drawable
        // together, the same three values the day tap handlers flip; blue marks a chosen day.
        if (monday != 1){
            isEnableMo = false
            mo = 0
            day_mo.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableMo = true
            mo = 1
            day_mo.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (tuesday != 1){
            isEnableTu = false
            tu = 0
            day_tu.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableTu = true
            tu = 1
            day_tu.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (wednesday != 1){
            isEnableWed = false
            wed = 0
            day_wed.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableWed = true
            wed = 1
            day_wed.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (thursday != 1){
            isEnableTh = false
            th = 0
            day_th.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableTh = true
            th = 1
            day_th.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (friday != 1){
            isEnableFri = false
            fri = 0
            day_fri.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableFri = true
            fri = 1
            day_fri.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (saturday != 1){
            isEnableSat = false
            sat = 0
            day_sat.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableSat = true
            sat = 1
            day_sat.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        if (sunday != 1){
            isEnableSu = false
            su = 0
            day_su.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
        } else {
            isEnableSu = true
            su = 1
            day_su.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
        }

        // When capsule is not stored as 1, all three forms and icons are reset to off, and the
        // pills and liquid checks below then turn their own flags back on if stored as 1. Order
        // matters: placing this block after those checks would clear their choices.
        if (capsuleValue != 1){
            isLiquidEnable = false
            isCapsuleEnable = false
            isPillsEnable = false
            isLiquid = 0
            isPills = 0
            isCapsule = 0

            pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
            capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
            liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)

        } else {
            isCapsuleEnable = true
            isCapsule = 1

            capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_clicked)
        }

        if (pillsValue != 1){
            isPillsEnable = false
            isPills = 0
            pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
        } else {
            isPillsEnable = true
            isPills = 1
            pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_clicked)
        }

        if (liquidValue != 1){
            isLiquidEnable = false
            isLiquid = 0
            liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)
        } else {
            isLiquidEnable = true
            isLiquid = 1
            liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_clicked)
        }

        // setText(null) shows empty text, but dosage and notifyMeWhen go through toString, so a
        // null value shows as "null".
        name.setText(medicineName)
        inventory.setText(medicineInventory)
        add_note.setText(notes)
        dosage.setText(dosageValue.toString())
        notify_when.setText(notifyMeWhen.toString())

        // setListReminder must run before the Update handler can be used, because that handler
        // reads adapterReminder with !!.
        setListReminder()
        initAdapter()
        initListener()

        // The label and eatingWhen, which is saved and sent, start from the stored choice;
        // showEatingDialog changes both.
        eatingWhen = whenEating ?: ""
        text_before_after.text = whenEating

    }

    /**
     * Wires the eating dialog, Update, Cancel, the three form tiles and the seven day circles;
     * each handler writes the shared fields that Update and the upload read.
     */
    private fun initListener(){
        text_before_after.setOnClickListener {
            showEatingDialog()
        }


        button_add.text = "Update"
        // Update handler: validates, swaps old alarms and reminder rows for new ones, updates the
        // medicine row, then uploads.
        button_add.setOnClickListener {
            val nameMedicine = name.text.toString()
            val inventory = inventory.text.toString()
            val notes = add_note.text.toString()
            val mDosage: Int
            val notifyMeWhen: Int
            // An empty field becomes 0 here, but the check below refuses the save when either
            // field is empty; non-numeric text makes parseInt throw.
            if (dosage.text.toString().isEmpty()){
                mDosage = 0
            } else {
                mDosage = Integer.parseInt(dosage.text.toString())
            }
            if (notify_when.text.toString().isEmpty()){
                notifyMeWhen = 0
            } else {
                notifyMeWhen = Integer.parseInt(notify_when.text.toString())
            }

            // The selected unit text as listed, for example "Pill(s)".
            val unit = spinner_unit.selectedItem.toString()

            // Name, inventory, dosage and notify fields must all be non-empty; notes may be empty.
            if (nameMedicine.isNotEmpty() && inventory.isNotEmpty() && dosage.text.toString().isNotEmpty() && notify_when.text.toString().isNotEmpty()){
                // At least one day must be chosen.
                if (mo != 1 && tu != 1 && wed != 1 && th != 1 && fri != 1 && sat != 1 && su != 1){
                    Toast.makeText(activity,"You must fill all the items above", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // At least one form must be chosen.
                if(isCapsule != 1 && isPills != 1 && isLiquid != 1){
                    Toast.makeText(activity,"You must fill all the items above", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The medicine record's id serves as the reminder id for alarms, reminder rows and
                // the upload.
                val reminderId = session.dataDetail?.id

                // The cancel loop reads times and days as stored before this edit, so it uses the
                // same hour, minute, day number and id values that setAlarm passed for them.
                val reminders = database.getAllReminderById(session.dataDetail?.id)

                for (reminder in reminders){
                    val storedTime = reminder.reminder
                    // Stored times are "HH:mm"; for example "08:30" gives hour 8 and minute 30. A
                    // time without a colon throws on parts[1].
                    val parts = storedTime.split(":")
                    val hour = Integer.parseInt(parts[0])
                    val minute = Integer.parseInt(parts[1])
                    // Day numbers 1 for Monday through 7 for Sunday, matching setAlarm.
                    if (reminder.monday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 1, reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.tuesday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 2,reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.wednesday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 3, reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.thursday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 4, reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.friday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 5, reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.saturday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 6, reminderId!!, session.dataDetail!!.name)
                    }

                    if (reminder.sunday == 1){
                        NotificationHelper().cancelReminder(context!!, AlarmReceiver::class.java, hour, minute, 7, reminderId!!, session.dataDetail!!.name)
                    }

                }

                // Old rows are deleted only after the cancel loop has read them; the new rows are
                // saved below.
                database.deleteReminderById(reminderId)

                // The "Add" tile is skipped with a case-insensitive match. Every other entry is a
                // time. The list of times starts empty on every tap, so a second tap after a
                // refused save sends each time once.
                reminderTime = ""
                for (element in adapterReminder!!.getmData()) {
                    if (!element.equals("Add", true)) {
                        val parts = element.split(":")
                        // Writes the class fields hour and minute, not locals.
                        hour  = Integer.parseInt(parts[0])
                        minute  = Integer.parseInt(parts[1])
                        // One alarm per chosen day for this time, using the day flags as they are
                        // at this tap.
                        setAlarm(hour, minute, reminderId!!, nameMedicine)
                        var stringHour = hour.toString()
                        var stringMinute = minute.toString()
                        // Pads to two digits: hour 7 and minute 5 give "07:05", the form the
                        // cancel loop parses on the next edit.
                        if (hour < 10){
                            stringHour = "0$hour"
                        }
                        if (minute < 10){
                            stringMinute = "0$minute"
                        }
                        val time = "$stringHour:$stringMinute"
                        if (reminderTime.isNotEmpty()){
                            reminderTime += ","
                        }
                        // reminderTime takes the grid text unchanged while the row takes the
                        // padded time; picker times and times saved here are already two-digit, so
                        // both agree for them.
                        reminderTime += element
                        // One row per time, each carrying this edit's day flags; status and done
                        // date come from the session reminder record, and status!! throws if it is
                        // null.
                        database.saveReminder(Reminder(reminderId, time, mo, tu, wed, th, fri, sat, su, session.dataReminderDetail?.status!!, "0", session.dataReminderDetail?.reminderDoneDate))
                    }

                }
                // Updates the medicine row from the form; userMedicineId is kept from the session
                // record.
                database.updateMedicine(Medicines(reminderId, medicineId, nameMedicine, eatingWhen, inventory, notes,isCapsule, isPills, isLiquid, unit, mDosage, notifyMeWhen, session.dataDetail?.userMedicineId))
                // Runs only when the id is non-null; the upload reads the reminderTime built
                // above.
                reminderId?.let { it1 -> addMedicineCallApi(it1) }
            } else {
                Toast.makeText(activity,"You must fill all the items above", Toast.LENGTH_SHORT).show()
            }
        }
        // Returns home without saving anything.
        button_cancel.setOnClickListener {
            (context as MainActivity).changeFragment(HomeFragment())
        }

        // Tapping the lit tile turns all three forms off; tapping an unlit one lights it and turns
        // the other two off, so at most one form is chosen after any tap.
        capsule.setOnClickListener {
            if (isCapsuleEnable){
                isLiquidEnable = false
                isCapsuleEnable = false
                isPillsEnable = false
                isLiquid = 0
                isPills = 0
                isCapsule = 0

                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)

            } else if (!isCapsuleEnable){
                isLiquidEnable = false
                isCapsuleEnable = true
                isPillsEnable = false
                isLiquid = 0
                isPills = 0
                isCapsule = 1

                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_clicked)
                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)
            }
        }

        // Same pattern as the capsule tile, with pills as the chosen form.
        pills.setOnClickListener {
            if (isPillsEnable){
                isLiquidEnable = false
                isCapsuleEnable = false
                isPillsEnable = false
                isLiquid = 0
                isPills = 0
                isCapsule = 0

                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)

            } else if (!isPillsEnable){
                isLiquidEnable = false
                isCapsuleEnable = false
                isPillsEnable = true
                isLiquid = 0
                isPills = 1
                isCapsule = 0

                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_clicked)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)
            }
        }

        // Same pattern as the capsule tile, with liquid as the chosen form.
        liquid.setOnClickListener {
            if (isLiquidEnable){
                isLiquidEnable = false
                isCapsuleEnable = false
                isPillsEnable = false
                isLiquid = 0
                isPills = 0
                isCapsule = 0

                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_grey)

            } else if (!isLiquidEnable){
                isLiquidEnable = true
                isCapsuleEnable = false
                isPillsEnable = false
                isLiquid = 1
                isPills = 0
                isCapsule = 0

                capsule.background = ContextCompat.getDrawable(context!!, R.drawable.ic_capsule_gray)
                pills.background = ContextCompat.getDrawable(context!!, R.drawable.ic_pills_grey)
                liquid.background = ContextCompat.getDrawable(context!!, R.drawable.ic_liquid_clicked)

            }
        }

        // Each day circle flips its Boolean, its 0/1 flag and its drawable together; the six
        // handlers below follow the same pattern.
        day_mo.setOnClickListener {
            if (isEnableMo){
                isEnableMo = false
                mo = 0
                day_mo.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableMo){
                isEnableMo = true
                mo = 1
                day_mo.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_tu.setOnClickListener {
            if (isEnableTu){
                isEnableTu = false
                tu = 0
                day_tu.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableTu){
                isEnableTu = true
                tu = 1
                day_tu.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_wed.setOnClickListener {
            if (isEnableWed){
                isEnableWed = false
                wed = 0
                day_wed.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableWed){
                isEnableWed = true
                wed = 1
                day_wed.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_th.setOnClickListener {
            if (isEnableTh){
                isEnableTh = false
                th = 0
                day_th.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableTh){
                isEnableTh = true
                th = 1
                day_th.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_fri.setOnClickListener {
            if (isEnableFri){
                isEnableFri = false
                fri = 0
                day_fri.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableFri){
                isEnableFri = true
                fri = 1
                day_fri.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_sat.setOnClickListener {
            if (isEnableSat){
                isEnableSat = false
                sat = 0
                day_sat.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableSat){
                isEnableSat = true
                sat = 1
                day_sat.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }

        day_su.setOnClickListener {
            if (isEnableSu){
                isEnableSu = false
                su = 0
                day_su.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_gray)
            } else if (!isEnableSu){
                isEnableSu = true
                su = 1
                day_su.background = ContextCompat.getDrawable(context!!, R.drawable.view_circle_blue)
            }
        }
    }

    /**
     * Sets up the name autocomplete, then the unit spinner.
     */
    private fun initAdapter(){
        setupAutoCompleteList()
        setupUnitsList()
    }

    @SuppressLint("SetTextI18n")
    private fun setupUnitsList(){
        // Any exception is printed and swallowed, leaving the spinner without its adapter or
        // listener.
        try {
            // Units are saved and sent as these exact strings, so a stored unit must match one
            // exactly to be preselected.
            val unitList = ArrayList<String>()
            unitList.add("Pill(s)")
            unitList.add("Capsule(s)")
            unitList.add("Drop(s)")
            unitList.add("Gram(s)")
            unitList.add("Injection(s)")
            unitList.add("Milligram(s)")
            unitList.add("Milliliter(s)")
            unitList.add("Unit(s)")
            unitList.add("Piece(s)")

            val adapter = ArrayAdapter(activity,
                    R.layout.simple_list_item_1, unitList)
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            spinner_unit.adapter = adapter
            // Stays 0, "Pill(s)", when the stored unit is null or not listed; for example
            // "Gram(s)" selects index 3.
            var index = 0
            for (i in unitList.indices){
                if (unitList[i] == session.dataDetail?.unit){
                    index = i
                    break
                }
            }

            spinner_unit.setSelection(index)
            // Labels follow the selection; for example "Drop(s)" gives "Drop(s) per take" and
            // "Drop(s) are left".
            spinner_unit?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    // show the selected unit in the labels of the inputs
                    text_inventory_take.text = unitList[position]
                    text_dosage_take.text = unitList[position] + " per take"
                    text_notify_when.text = unitList[position] + " are left"
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        } catch (e: Exception){
            e.printStackTrace()
        }



    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun setupAutoCompleteList(){
        try {
            // The adapter is given this list, which starts empty.
            val medicineItemList: MutableList<MedicineItem.DataBean> = ArrayList()

            medicineAutocompleteAdapter = MedicineAutocompleteAdapter(context!!, R.layout.list_item, medicineItemList)
            name.setAdapter(medicineAutocompleteAdapter)
            // Suggestions are requested once two characters are typed.
            name.threshold = 2
            // Picking a suggestion changes only medicineId; typing a name without picking keeps
            // the id read from the session.
            name.setOnItemClickListener { _, _, position, _ ->
                val selectItem = medicineAutocompleteAdapter.getSelectedItem(position)
                medicineId = selectItem.id
            }
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * The cast requires the host activity to be MainActivity.
     */
    private fun finishAction(){
        (context as MainActivity).changeFragment(HomeFragment())
    }

    /**
     * Empties only the name, inventory and note fields.
     */
    fun clear(){
        name.setText("")
        inventory.setText("")
        add_note.setText("")
    }

    /**
     * Builds the grid from the times stored for this medicine. The "Add" tile is appended unless
     * exactly MAX_REMINDER_TIMES times are stored.
     */
    private fun setListReminder() {

        // Reads the same rows the Update handler later cancels and deletes.
        val reminders = database.getAllReminderById(session.dataDetail?.id)
        val listData = ArrayList<String>()
        for (reminder in reminders) {
            listData.add(reminder.reminder)
        }
        // With a limit of 3, two stored times give [t1, t2, "Add"] and three give no tile; the
        // test is inequality, so more than the limit also gets a tile.
        if(reminders.size != MAX_REMINDER_TIMES){
            listData.add("Add")
        }

        // Items are laid out three per row.
        list_reminder.layoutManager = GridLayoutManager(context, 3)
        // The adapter is given this fragment, which implements onRiminderListener, and the list
        // built above.
        adapterReminder = MedicineEditReminderAdapter(this, listData, R.layout.item_view_reminder_1, ListReminderViewHolder::class.java, String::class.java, listData)
        list_reminder.adapter = adapterReminder
    }

    /**
     * Opens a 24-hour picker set to the current time; the pick is padded to "HH:mm", so 9 and 5
     * give "09:05". Edit mode replaces the item at position, add mode inserts at the front.
     */
    private fun showTimeDialog(isEdit: Boolean, position: Int) {
        val calendar = Calendar.getInstance()
        val mTimePicker: TimePickerDialog

        mTimePicker = TimePickerDialog(context,
                TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                    var hourS = selectedHour.toString()
                    var minuteS = selectedMinute.toString()
                    var time = ""
                    if (selectedHour < 10) {
                        hourS = "0$selectedHour"
                    }
                    if (selectedMinute < 10) {
                        minuteS = "0$selectedMinute"
                    }
                    time = "$hourS:$minuteS"
                    if (isEdit) {
                        adapterReminder?.updateItem(position, time)
                    } else if (!isEdit) {
                        // With MAX_REMINDER_TIMES of 3, adding a third time to
                        // ["08:00","12:00","Add"] gives 4 items, and the trailing "Add" tile is then
                        // removed so no further times can be added.
                        adapterReminder?.insertData(0, time)
                        if (adapterReminder?.itemCount == MAX_REMINDER_TIMES + 1){
                            adapterReminder?.removeData(adapterReminder!!.itemCount - 1)
                        }
                    }
                }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], true)
        mTimePicker.show()
    }

    /**
     * Sets one alarm per chosen day for the given time; with mo and fri set, for example, it makes
     * two calls, with days 1 and 5. The day field is left at the last number used.
     */
    private fun setAlarm(h: Int, minute: Int, id: String, name: String){
        if (mo == 1){
            day = 1
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (tu == 1){
            day = 2
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (wed == 1){
            day = 3
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (th == 1){
            day = 4
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (fri == 1){
            day = 5
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (sat == 1){
            day = 6
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }

        if (su == 1){
            day = 7
            NotificationHelper().setReminder(context!!, AlarmReceiver::class.java, h, minute, day, id, name)
        }
    }

    /**
     * When offline, or when the request fails, the edit is written to the upload queue instead and
     * the screen closes there.
     */
    private fun addMedicineCallApi(reminderId: String){
        // Any exception while building the request is printed and swallowed, and the screen stays
        // open.
        try {
            if (!NetworkUtil.isConnected(activity)) {
                saveTODB(reminderId)
                return
            }
            kpProgressHUD.show()
            // Capsule wins over pills and pills over liquid; with no form set the type is sent
            // empty.
            var type = ""
            if (isCapsule == 1){
                type = "Capsule"
            } else if (isPills == 1){
                type = "Pills"
            } else if (isLiquid == 1){
                type = "Liquid"
            }
            val userId = storeUserData.getUser(Utils.USER).userId

            // Sends the form values plus reminderTime; the day flags go as 0/1 ints.
            Utils.callApi().editMedicineReminder(userId!!
                    ,session.dataDetail!!.userMedicineId
                    ,medicineId
                    ,reminderId
                    ,name.text.toString()
                    ,inventory.text.toString()
                    ,eatingWhen
                    ,type
                    ,mo
                    ,tu
                    ,wed
                    ,th
                    ,fri
                    ,sat
                    ,su
                    ,reminderTime
                    ,spinner_unit.selectedItem.toString()
                    ,dosage.text.toString()
                    ,notify_when.text.toString()
                    ,add_note.text.toString()).enqueue(object : Callback<ResponseBody>{
                // The HUD is dismissed first, then the edit goes to the upload queue, which also
                // closes the screen.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    saveTODB(reminderId)
                }

                @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    // Any parse or key error is printed by the catch below, nothing is updated and
                    // the screen stays open.
                    try {
                        val result = response.body()?.string()
                        val responseJObject = JSONObject(result)
                        if (responseJObject.getBoolean("success")) {
                            // The local rows keyed by reminderId are then linked to the server's
                            // reminder id.
                            val serverReminderId = responseJObject.getString("reminder_id")
                            val timers = responseJObject.getJSONArray("timer")
                            database.updateMedicineDetail(reminderId, serverReminderId)
                            // The i-th timer id is paired with the i-th time in reminderTime, so
                            // pairing is by position alone.
                            val listTime = reminderTime.split(",")

                            for (i in 0 until timers.length()) {
                                val timer = timers.getJSONObject(i)
                                database.updateMedicineReminderTimeDetail(reminderId, listTime[i], timer.getString("timer_id") )
                            }
                            // The screen closes only on success; the server message is shown
                            // either way.
                            finishAction()
                        }
                        Toast.makeText(activity, responseJObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: Exception){
                        e.printStackTrace()
                    }

                }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Queues the whole edit as one row flagged is_edit "1" for later upload, using the same values
     * and type rule as the API call; day flags are stored as "0"/"1" text.
     */
    private fun saveTODB(mReminderId: String){
        try {
            var type = ""
            if (isCapsule == 1){
                type = "Capsule"
            } else if (isPills == 1){
                type = "Pills"
            } else if (isLiquid == 1){
                type = "Liquid"
            }

            val userId = storeUserData.getUser(Utils.USER).userId
            val values = ContentValues()
            values.put("user_id", userId)
            values.put("user_medicine_id", session.dataDetail!!.userMedicineId)
            values.put("medicine_id", medicineId)
            values.put("reminder_id", mReminderId)
            values.put("medicine_name",name.text.toString())
            values.put("inventory", inventory.text.toString())
            values.put("when_medicine", eatingWhen)
            values.put("type", type)
            values.put("monday", mo.toString())
            values.put("tuesday", tu.toString())
            values.put("wednesday", wed.toString())
            values.put("thursday", th.toString())
            values.put("friday", fri.toString())
            values.put("saturday", sat.toString())
            values.put("sunday", su.toString())
            values.put("time", reminderTime)
            values.put("unit", spinner_unit.selectedItem.toString())
            values.put("dosage", dosage.text.toString())
            values.put("notify_me_when", notify_when.text.toString())
            values.put("note", add_note.text.toString())
            values.put("is_edit", "1")

            // After queuing, a toast confirms, gridTimes is emptied and the screen returns home;
            // an exception before this skips all three.
            uploadDatabaseHandler.saveMedicineReminder(values)
            Toast.makeText(activity,"Reminder Updated", Toast.LENGTH_LONG).show()
            gridTimes.clear()
            finishAction()

        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Opens a custom dialog with before/after radio buttons; Save writes eatingWhen and the label,
     * and the delete button only closes it.
     */
    @SuppressLint("SetTextI18n")
    private fun showEatingDialog() {
        try {
            val alertDialog = Dialog(activity)
            // The window background is made transparent, so only the inflated layout draws.
            alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_when_eating, null)
            alertDialog.setContentView(dialogView)

            val buttonDelete = dialogView.findViewById<AppCompatButton>(R.id.button_delete)
            buttonDelete.setOnClickListener {
                alertDialog.dismiss()
            }

            val buttonSave = dialogView.findViewById<AppCompatButton>(R.id.button_save)
            buttonSave.setOnClickListener {

                // eatingWhen gets the full phrase and the label the short word; if neither button
                // is checked, both keep their earlier values.
                if (dialogView.findViewById<RadioButton>(R.id.radioButton_after).isChecked) {
                    eatingWhen = "After Eating"
                    text_before_after.text = "After"
                }
                // Checked after the "after" button, so if both were checked, "Before Eating" is
                // the value kept.
                if (dialogView.findViewById<RadioButton>(R.id.radioButton_before).isChecked) {
                    eatingWhen = "Before Eating"
                    text_before_after.text = "Before"
                }

                alertDialog.dismiss()
            }

            alertDialog.show()
        } catch (e: Exception){
            e.printStackTrace()
        }

    }
}
