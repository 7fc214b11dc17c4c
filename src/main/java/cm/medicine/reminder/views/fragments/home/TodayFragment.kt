/*
 * Shows one day's medicine reminders and a water-intake tracker, with a collapsible calendar for
 * choosing the day. The chosen date is written to the session with saveTodayDate. Every list
 * query, cup counter, server call and queued offline record reads it back with getTodayDate, so a
 * calendar pick moves all of them to that date. The list is rebuilt by setList on resume, on a
 * calendar pick, after a server delete, and when an ACTION_UPDATE_DATABASE broadcast reaches the
 * receiver registered in onCreateView and removed in onDestroyView. Water, done/skip and delete
 * changes go to the server when connected; otherwise they are written to a local upload store
 * through UploadDatabaseHandler.
 */
package cm.medicine.reminder.views.fragments.home

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.calendarview.data.Day
import cm.medicine.reminder.calendarview.widget.CollapsibleCalendar
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.UploadDatabaseHandler
import cm.medicine.reminder.supports.listener.onClickDoneSkip
import cm.medicine.reminder.supports.service.AlarmReceiver
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.requireView
import cm.medicine.reminder.views.view_holder.ListMedicineViewHolder

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.util.Calendar

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements onClickDoneSkip so that holders of this fragment can ask it to redraw the list.
 * doneSkipReminder and openDeleteMedicineDialog are public and are not called from inside the
 * fragment itself.
 */
class TodayFragment : Fragment(), onClickDoneSkip {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Utils.setTheme(activity!!)
        // The receiver is registered here, before the view exists, and unregistered in
        // onDestroyView, so there is one registration per view lifetime. Both actions it handles
        // end in code that calls requireView, which needs the view created after this method
        // returns.
        val filter = IntentFilter()
        filter.addAction(Utils.ACTION_UPDATE_WATER_TAKEN)
        filter.addAction(Utils.ACTION_UPDATE_DATABASE)
        activity?.registerReceiver(broadcastReceiver, filter)
        return inflater.inflate(R.layout.fragment_today, container, false)


    }


    override fun onDestroyView() {
        // Unregistering before super stops broadcasts from reaching setList or setWaterTaken, both
        // of which need the view, once that view is being torn down.
        activity?.unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setList compares selectedDay against weekday names such as "Monday", ignoring case, to
        // pick its query. It is also copied to MainActivity.mSelectedDay so the activity sees the
        // same day.
        selectedDay = Utils.getDay(Calendar.getInstance().time)
        (activity as MainActivity).mSelectedDay = selectedDay
        // This session key also holds the date picked in the calendar, which onDaySelect saves.
        // After a pick, every counter, upload and done/skip record is keyed by that date, not by
        // the real today. A new view starts on today, so the date goes back to today with the day
        selectedDate = Utils.getDate(Calendar.getInstance().time)
        Utils.getSession(activity!!).saveTodayDate(selectedDate)

        // Must come after saveTodayDate, because setWaterTaken and getWaterTaken inside initView
        // read the date from the session, not from selectedDate.
        initView()

    }


    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated on first show and again on every later resume. The list is
        // therefore re-queried from the database each time the screen returns, for whatever
        // selectedDay holds then.
        setList()

    }

    /**
     * Handles the two actions registered in onCreateView. A water update re-reads the counters
     * from the session, and a database update rebuilds the list. Null intents and empty actions
     * fall through and do nothing.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null)
                if (intent.action.length > 0) {
                    if (intent.action.equals(Utils.ACTION_UPDATE_WATER_TAKEN)) {
                        setWaterTaken()
                    } else if (intent.action.equals(Utils.ACTION_UPDATE_DATABASE)) {
                        setList()
                    }
                }
        }
    }

    /**
     * The onClickDoneSkip callback only redraws the current adapter's data; it does not query
     * again. adapter is lateinit, so this must not run before setList has assigned it.
     */
    override fun onClick() {
        adapter.notifyDataSetChanged()
    }


    /**
     * Created on first access, which happens in resetDaySaved or setList. Both run after the
     * fragment has a context, so context is non-null when the handler is built.
     */
    val database: DatabaseHandler by lazy { DatabaseHandler(context) }


    /**
     * Daily goal in cups. It is the denominator of the percentage and the count at which
     * checkIfTodayCounterIsClear cancels the drink reminder. For example, 3 cups taken shows 3 / 8
     * * 100 = 37.5, truncated by toInt to 37%.
     */
    var cups = 8
    /**
     * Both handlers are assigned in initView. setUser, getWaterTaken, waterTaken and the save*ToDB
     * methods all read them, so they must only run after initView.
     */
    lateinit var storeUserData: StoreUserData
    lateinit var uploadDatabaseHandler: UploadDatabaseHandler
    lateinit var adapter: Adapter<Reminder, ListMedicineViewHolder>
    /**
     * Weekday name and date string of the day on screen. onViewCreated sets them to the real
     * today, and each calendar pick in onDaySelect replaces them.
     */
    var selectedDay = ""
    var selectedDate = ""

    private fun initView() {


        storeUserData = StoreUserData(activity)
        uploadDatabaseHandler = UploadDatabaseHandler(activity)


        // The weekday is written to the title first. setUser runs next and replaces it with the
        // guest label or the first name, so the weekday stays only if setUser throws before
        // setting the text.
        requireView().findViewById<View>(R.id.toolbar_main).findViewById<AppCompatTextView>(R.id.title_home)
            .text = Utils.getDay(Calendar.getInstance().time)
        setUser()
        setCalendarView()

        requireView().findViewById<View>(R.id.toolbar_main).findViewById<LinearLayout>(R.id.menu_home)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (context as MainActivity).openDrawer()
                }

            })

        // Order matters here. The status reset runs first. setWaterTaken then shows the local
        // session values, and getWaterTaken may overwrite them from the server and call
        // setWaterTaken again once the reply arrives.
        resetDaySaved()
        setWaterTaken()
        getWaterTaken()


    }

    /**
     * Fills the water panel from session values for the date saved by saveTodayDate, then attaches
     * the field watchers and the counter button. It runs from initView, from each calendar pick
     * and after each successful server refresh. setOnClickListener replaces the previous button
     * listener each time.
     */
    private fun setWaterTaken() {


        try {
            val cupCapacity = Utils.getSession(context!!).getCupCapacity()
            val remindMe = Utils.getSession(context!!).getRemindMe()
            val today = Utils.getSession(activity!!).getTodayDate()
            // The cup counter is stored per date, so every calendar day keeps its own count.
            val saveTodayCount = Utils.getSession(context!!).getTodayCounter(today)


            // Shared with the counter button below, which keeps the last percentage once the count passes 8
            var countDouble = saveTodayCount.toDouble()
            // For example, 5 cups gives 5.0 / 8 * 100 = 62.5. Both the label and the progress bar
            // get the truncated 62.
            var percent = (countDouble / cups) * 100

            requireView().findViewById<TextView>(R.id.medicine_count_of_cups).setText("/" + cups)
            requireView().findViewById<TextView>(R.id.medicine_count_use).setText(saveTodayCount.toString())
            requireView().findViewById<TextView>(R.id.percentage).text = percent.toInt().toString() + "%"
            requireView().findViewById<ProgressBar>(R.id.progress).setProgress(percent.toInt())
            // A stored interval of "0" and a capacity of 0 both stand for "not set" and are shown
            // as an empty field rather than a zero.
            requireView().findViewById<EditText>(R.id.remind_me).setText(if (remindMe.equals("0")) "" else remindMe)
            requireView().findViewById<EditText>(R.id.cup_capacity).setText(if (cupCapacity != 0) cupCapacity.toString() else "")

            // Must run after medicine_count_use is filled above, because todayDrink multiplies
            // that text by the capacity field.
            todayDrink()


            requireView().findViewById<EditText>(R.id.remind_me).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {


                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // An emptied field is stored as "0", the same value the display code above
                    // treats as unset.
                    val remindme = if (s!!.length > 0)
                        requireView().findViewById<EditText>(R.id.remind_me).text.toString()
                    else
                        "0"

                    // The old interval is read before the new one is saved, so the comparison
                    // below sees the previous value. The typed text becomes the interval passed to
                    // setReminderDrink.
                    val sessionRemindMe = Utils.getSession(context!!).getRemindMe()
                    Utils.getSession(context!!).saveRemindMe(remindme)

                    // Reschedule the drink reminder only when the interval actually changed
                    if (s.length > 0 && s.toString().trim() != sessionRemindMe) {
                        Utils.Logger("DATESETALARM", "set alarm")
                        NotificationHelper().setReminderDrink(context!!, AlarmReceiver::class.java, s.toString().toLong())
                    }

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

            })

            requireView().findViewById<EditText>(R.id.cup_capacity).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A cleared capacity shows 0 ml directly and skips todayDrink. The saved
                    // capacity therefore keeps its previous value until a number is typed again.
                    if (s != null && s.length == 0)
                        requireView().findViewById<TextView>(R.id.today).text = "Today : 0 ml"
                    else
                        todayDrink()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

            })


            requireView().findViewById<Button>(R.id.today_counter).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    val cupCapacity = Utils.getSession(context!!).getCupCapacity()
                    val remindMe = Utils.getSession(context!!).getRemindMe()
                    val todayCount = Utils.getSession(context!!).getSaveTodayCounter()
                    val todayDate = Utils.getSession(activity!!).getTodayDate()
                    // The count is read again from the session on each tap instead of from the
                    // label, so a value written by a server refresh in between is the one
                    // incremented.
                    val saveTodayCount = Utils.getSession(context!!).getTodayCounter(todayDate)

                    // For example, a stored 3 becomes 4 and is saved under the selected date
                    // before the labels, todayDrink and waterTaken read it back.
                    val count = saveTodayCount + 1
                    Utils.Logger("DATESETALARM", "get save Today : " + count + " ")
                    Utils.getSession(context!!).saveTodayCounter(count, todayDate)

                    countDouble = count.toDouble()
                    if (countDouble <= 8)
                        percent = (countDouble / cups) * 100

                    requireView().findViewById<TextView>(R.id.medicine_count_use).setText(count.toString())
                    requireView().findViewById<TextView>(R.id.percentage).text = percent.toInt().toString() + "%"
                    requireView().findViewById<ProgressBar>(R.id.progress).setProgress(percent.toInt())

                    todayDrink()
                    // waterTaken reads the counter from the session, so the save above must come
                    // before it. When offline, it queues the new count locally.
                    waterTaken()

                }

            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setCalendarView() {

        try {

            var calendar = Calendar.getInstance()
            // Day is built with Calendar.MONTH as is, so months are zero-based here (January is
            // 0). onDaySelect passes getMonth straight back into Calendar.MONTH under the same
            // convention.
            var day = Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))

            // Selecting today keeps the calendar in step with the selectedDate that onViewCreated
            // set to the real today.
            requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).select(day)
            var select = "Testing date " + requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().day + "/" + requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getMonth() + "/" + requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getYear()
            System.out.println(select)


            requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).setCalendarListener(object : CollapsibleCalendar.CalendarListener {
                override fun onDaySelect() {
                    val year = requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getYear()
                    val month = requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getMonth()
                    val day = requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getDay()

                    Log.d("TestData", "" + year + ", " + month + ", " + day)

                    val calSet = Calendar.getInstance()
                    // Only year, month and day are replaced. The hour and minute stay at the
                    // current time, which getDay and getDate are used here to ignore.
                    calSet.set(Calendar.YEAR, requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getYear())
                    calSet.set(Calendar.MONTH, requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getMonth())
                    calSet.set(Calendar.DAY_OF_MONTH, requireView().findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView).getSelectedDay().getDay())
                    // Day name, date and session date are all updated before the refreshes below,
                    // because setList uses selectedDay and the session date, and both water
                    // methods read the session date.
                    selectedDay = Utils.getDay(calSet.time)
                    selectedDate = Utils.getDate(calSet.time)
                    (activity as MainActivity).mSelectedDay = selectedDay
                    Utils.getSession(activity!!).saveTodayDate(selectedDate)
                    setList()
                    setWaterTaken()
                    getWaterTaken()
                }

                override fun onItemClick(v: View) {

                }

                override fun onDataUpdate() {

                }

                override fun onMonthChange() {

                }

                override fun onWeekChange(position: Int) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    private fun setUser() {

        try {

            // Guests get the guest label and the default white avatar. Other users get their first
            // name and, when a profile image is set, that image loaded through Glide.
            if (storeUserData.getUser(Utils.USER).loginType.equals("Guest")) {
                requireView().findViewById<View>(R.id.toolbar_main).findViewById<AppCompatTextView>(R.id.title_home).text =
                    getString(R.string.label_guest)
                requireView().findViewById<View>(R.id.toolbar_main).findViewById<ImageView>(R.id.imageView_home)
                    .setImageResource(R.drawable.icon_avatar_white)
            } else {
                requireView().findViewById<View>(R.id.toolbar_main).findViewById<AppCompatTextView>(R.id.title_home).text =
                    storeUserData.getUser(Utils.USER).firstName


                // A null profileImage makes !! throw. The catch below absorbs it, so the title is
                // already set but the image view is left as the layout gave it.
                if (storeUserData.getUser(Utils.USER).profileImage!!.length > 0) {
                    if (activity != null)
                        Glide.with(activity!!)
                            .asBitmap()
                            .load(storeUserData.getUser(Utils.USER).profileImage)
                            .apply(
                                RequestOptions().centerCrop().override(100, 100).placeholder(R.drawable.icon_avatar_white)
                                    .error(R.drawable.icon_avatar_white)
                            )
                            .listener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Log.d("TestData", "")
                                    // Returning false lets Glide go on to apply the error drawable
                                    // to the target.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Show the avatar as a circle
                                    if (resource != null && activity != null) {
                                        var circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity!!.resources, resource)
                                        circularBitmapDrawable.isCircular = true
                                        // The view is gone if the screen was left while loading
                                        view?.findViewById<View>(R.id.toolbar_main)?.findViewById<ImageView>(R.id.imageView_home)
                                            ?.setImageDrawable(circularBitmapDrawable)
                                    } else {
                                        view?.findViewById<View>(R.id.toolbar_main)?.findViewById<ImageView>(R.id.imageView_home)
                                            ?.setImageResource(R.drawable.icon_avatar_white)
                                    }
                                    // Returning true tells Glide not to set the square bitmap on
                                    // the target itself, so only the drawable set above is shown.
                                    return true
                                }
                            }).into(requireView().findViewById<View>(R.id.toolbar_main).findViewById<ImageView>(R.id.imageView_home))
                } else {
                    requireView().findViewById<View>(R.id.toolbar_main).findViewById<ImageView>(R.id.imageView_home)
                        .setImageResource(R.drawable.icon_avatar_white)
                }



            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Compares the goal with the count label. For example, at 8 of 8 the drink alarm is cancelled;
     * otherwise it is scheduled again with the interval typed in remind_me.
     */
    private fun checkIfTodayCounterIsClear() {
        if (cups == requireView().findViewById<TextView>(R.id.medicine_count_use).text.toString().toInt()) {
            NotificationHelper().cancelReminderDrink(context!!, AlarmReceiver::class.java)
        } else {
            NotificationHelper().setReminderDrink(
                context!!,
                AlarmReceiver::class.java,
                requireView().findViewById<EditText>(R.id.remind_me).text.toString().toLong()
            )
        }
    }

    /**
     * Computes millilitres taken from the count label and the capacity field. An empty field
     * counts as 0. For example, 4 cups at 250 ml shows "Today : 1000 ml".
     */
    private fun todayDrink() {

        val cupCapacity =
            if (requireView().findViewById<EditText>(R.id.cup_capacity).text.toString() == "") 0 else requireView().findViewById<EditText>(
                R.id.cup_capacity
            ).text.toString().toInt()
        // Every call writes the field's value back to the session, including the calls made while
        // setWaterTaken fills the panel.
        Utils.getSession(context!!).saveCupCapacity(cupCapacity)
        val use = requireView().findViewById<TextView>(R.id.medicine_count_use).text.toString().toInt() * (cupCapacity)
        requireView().findViewById<TextView>(R.id.today).text = "Today : " + use + " ml"

    }

    private fun resetDaySaved() {
        // Compares dates, so the same weekday a week later is a new day too
        val saveDay = Utils.getSession(activity!!).getToday()
        // Uses the real clock and its own session key (saveToday), separate from the selected date
        // in saveTodayDate. Picking another day in the calendar therefore never triggers this
        // reset.
        val currentDay = Utils.getDate(Calendar.getInstance().time)
        // On a new day reset the reminder statuses and remember the current day
        if (!saveDay.equals(currentDay)) {
            database.updateStatusReminder()
            Utils.getSession(activity!!).clearToday()
            Utils.getSession(activity!!).saveToday(Utils.getDate(Calendar.getInstance().time))
        }
    }

    /**
     * Chooses the per-weekday query by selectedDay, ignoring case, and passes the selected date
     * from the session. A selectedDay matching no weekday name leaves the list empty. A new layout
     * manager and adapter are built on every call.
     */
    fun setList() {

        var medicinesList = ArrayList<Reminder>()
        val todayDate = Utils.getSession(activity!!).getTodayDate()


        if (selectedDay.equals("Monday", true))
            medicinesList = ArrayList(database.getAllMonday(15, todayDate))
        else if (selectedDay.equals("Tuesday", true))
            medicinesList = ArrayList(database.getAllTuesday(15, todayDate))
        else if (selectedDay.equals("Wednesday", true))
            medicinesList = ArrayList(database.getAllWednesday(15, todayDate))
        else if (selectedDay.equals("Thursday", true))
            medicinesList = ArrayList(database.getAllThurday(15, todayDate))
        else if (selectedDay.equals("Friday", true))
            medicinesList = ArrayList(database.getAllFriday(15, todayDate))
        else if (selectedDay.equals("Saturday", true))
            medicinesList = ArrayList(database.getAllSaturday(15, todayDate))
        else if (selectedDay.equals("Sunday", true))
            medicinesList = ArrayList(database.getAllSunday(15, todayDate))


        requireView().findViewById<RecyclerView>(R.id.list_medicine)!!.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Each call replaces the adapter field, so onClick only redraws the list from the latest
        // setList.
        adapter = MedicineListAdapter(
                this@TodayFragment,
                medicinesList,
                R.layout.item_list_medicine,
                ListMedicineViewHolder::class.java,
                Reminder::class.java,
                medicinesList
        )
        requireView().findViewById<RecyclerView>(R.id.list_medicine)!!.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_medicine)!!.adapter = adapter


    }

    /**
     * Pulls the server's water totals for the selected date and merges them into the session. When
     * offline it returns without touching the session or the screen. Retrofit delivers the
     * callback on the Android main thread, so the setWaterTaken call in it can update views.
     */
    private fun getWaterTaken() {

        try {

            if (!NetworkUtil.isConnected(activity)) {
                return
            }
            val userId = storeUserData.getUser(Utils.USER).userId
            val api = Utils.callApi()
            api.getTotalWaterTaken(userId!!, Utils.getSession(activity!!).getTodayDate()).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        // A missing body or non-JSON text makes JSONObject throw. The catch
                        // absorbs it and leaves the session unchanged.
                        val body = response.body()?.string()
                        Log.d("APIResponse", "GetWaterTaken : " + body)
                        val jsonObject = JSONObject(body)
                        // Expects an object with a boolean "success" and, when it is true, a
                        // "data" object with "today", "total_cup", "reminder" and "cup_capacity"
                        // as strings. A missing key throws and is caught.
                        if (jsonObject.length() > 0) {
                            val status = jsonObject.getBoolean("success")
                            if (status) {
                                val data = jsonObject.getJSONObject("data")
                                val today = data.getString("today")
                                var total_cup = data.getString("total_cup")
                                // An empty string becomes "0", so toInt below does not fail. For
                                // example, "" gives 0, and 0 is then not saved.
                                total_cup = if (total_cup == null || total_cup.length == 0) "0" else total_cup

                                val totalCupToday = total_cup.toInt()
                                val reminder = data.getString("reminder")
                                var cup_capacity = data.getString("cup_capacity")

                                // Server values replace local ones only when they are non-empty
                                // and non-zero. A zero from the server never clears a locally
                                // saved interval, count or capacity.
                                if (reminder.length > 0 && reminder != "0")
                                    Utils.getSession(context!!).saveRemindMe(reminder)
                                if (totalCupToday != 0)
                                    // The count is stored under the date the server returns in
                                    // "today". setWaterTaken then shows it only when that date
                                    // matches the selected date in the session.
                                    Utils.getSession(context!!).saveTodayCounter(totalCupToday, today)
                                cup_capacity = if (cup_capacity == null || cup_capacity.length == 0) "0" else cup_capacity
                                if (cup_capacity.toInt() != 0)
                                    Utils.getSession(context!!).saveCupCapacity(cup_capacity.toInt())
                                setWaterTaken()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uploads the interval, capacity and count for the selected date from the session. Any HTTP
     * reply, including an error status, is followed by getWaterTaken. Only a transport failure
     * falls back to the local queue.
     */
    private fun waterTaken() {


        try {

            // Offline: keep the record locally for a later upload
            if (!NetworkUtil.isConnected(activity)) {
                saveWaterTakenTODB()
                return
            }
            val remindMe = Utils.getSession(context!!).getRemindMe()
            val cupCapacity = Utils.getSession(context!!).getCupCapacity()
            val todayCounter = Utils.getSession(context!!).getTodayCounter(Utils.getSession(activity!!).getTodayDate())
            val userId = storeUserData.getUser(Utils.USER).userId
            val api = Utils.callApi()
            api.waterTaken(userId!!, remindMe, cupCapacity.toString(), todayCounter.toString(), Utils.getSession(activity!!).getTodayDate())
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        try {
                            Log.d("APIResponse", "" + response.body()?.string())
                            // Pulls the server totals after the upload; a successful reply there
                            // redraws the panel through setWaterTaken.
                            getWaterTaken()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A failed upload is queued, as offline
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        saveWaterTakenTODB()
                    }

                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Queues one water record with the same values and date that waterTaken sends to the server,
     * with the numbers stored as strings.
     */
    private fun saveWaterTakenTODB() {

        try {

            val remindMe = Utils.getSession(context!!).getRemindMe()
            val cupCapacity = Utils.getSession(context!!).getCupCapacity()
            val todayCounter = Utils.getSession(context!!).getTodayCounter(Utils.getSession(activity!!).getTodayDate())
            val userId = storeUserData.getUser(Utils.USER).userId
            val date = Utils.getSession(activity!!).getTodayDate()
            val contentValuesWaterTaken = ContentValues()
            contentValuesWaterTaken.put("user_id", userId)
            contentValuesWaterTaken.put("reminder", remindMe)
            contentValuesWaterTaken.put("cup_capacity", cupCapacity.toString())
            contentValuesWaterTaken.put("total_cup", todayCounter.toString())
            contentValuesWaterTaken.put("date", date)
            uploadDatabaseHandler.saveWaterTaken(contentValuesWaterTaken)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a done or skip mark for one reminder time on the selected date, with the status string
     * passed through unchanged. A null reminder sends the text "null" as the time id, because
     * Kotlin's toString on a null value returns "null".
     */
    fun doneSkipReminder(medicine: Medicines, reminder: Reminder?, status: String) {


        try {
            // Offline: keep the record locally for a later upload
            if (!NetworkUtil.isConnected(activity)) {
                saveDoneSkipToDB(medicine, reminder, status)
                return
            }
            val userId = storeUserData.getUser(Utils.USER).userId
            val api = Utils.callApi()
            api.doneSkipReminder(
                userId!!,
                medicine.userMedicineId, reminder?.reminderTimeId.toString(), Utils.getSession(activity!!).getTodayDate(), status
            )
                .enqueue(object : Callback<ResponseBody> {
                    // Replies are not acted on. A failed request is kept locally for a later
                    // upload, as offline
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        saveDoneSkipToDB(medicine, reminder, status)
                    }

                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the same fields the API call sends, so a queued row holds the same data as an online
     * request.
     */
    private fun saveDoneSkipToDB(medicine: Medicines, reminder: Reminder?, status: String) {
        try {
            val userId = storeUserData.getUser(Utils.USER).userId
            val contentValues = ContentValues()
            contentValues.put("user_id", userId)
            contentValues.put("user_medicine_id", medicine.userMedicineId)
            contentValues.put("user_medicine_time_id", reminder?.reminderTimeId.toString())
            contentValues.put("date", Utils.getSession(activity!!).getTodayDate())
            contentValues.put("status", status)
            uploadDatabaseHandler.saveMedicineDoneSkip(contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes a reminder on the server by its server-side id. Only a transport failure or being
     * offline queues it locally.
     */
    fun deleteMedicineCallApi(userMedicineId: String) {

        try {
            // Offline: keep the deletion locally for a later upload
            if (!NetworkUtil.isConnected(activity)) {
                saveDeleteMedicineToDB(userMedicineId)
                return
            }
            val userId = storeUserData.getUser(Utils.USER).userId
            val api = Utils.callApi()
            api.deleteMedicineReminder(userMedicineId).enqueue(object : Callback<ResponseBody> {
                @SuppressLint("ResourceAsColor")
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        val body = response.body()?.string()
                        // setList runs only when the body parses as JSON with a boolean "success".
                        // Any other reply throws before setList and is caught, so the list is not
                        // rebuilt here.
                        val jsonObject = JSONObject(body)
                        val success = jsonObject.getBoolean("success")
                        setList()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A failed request keeps the deletion locally for a later upload, as offline
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    saveDeleteMedicineToDB(userMedicineId)
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the server-side id is queued. The local rows are removed by the caller before this
     * runs.
     */
    private fun saveDeleteMedicineToDB(userMedicineId: String) {
        try {
            val contentValues = ContentValues()
            contentValues.put("user_medicine_id", userMedicineId)
            uploadDatabaseHandler.medicineReminderDelete(contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * id keys the local database rows and userMedicineId keys the server record. Confirming
     * deletes the medicine and its reminders locally first, broadcasts a database update, then
     * calls the server.
     */
    fun openDeleteMedicineDialog(id: String, userMedicineId: String) {

        try {
            val alertDialog = Dialog(activity)
            // Both calls give the window a transparent background, so only the inflated dialog
            // layout is visible.
            alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
            val view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_delete_medicine, null)
            alertDialog.setContentView(view)
            view.findViewById<AppCompatButton>(R.id.button_yes).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.cancel()
                    var medicine = database.getMedicineById(id)
                    database.deleteMedicineById(id)
                    database.deleteReminderById(id)

                    val intentUpdate = Intent()
                    // This fragment's own receiver is registered for this action, so the broadcast
                    // rebuilds the list through setList. Any other receiver registered for the
                    // action gets it too.
                    intentUpdate.setAction(Utils.ACTION_UPDATE_DATABASE)
                    activity?.sendBroadcast(intentUpdate)

                    // Called after the local deletes and the broadcast. The local list is updated
                    // even when the server call is queued or fails.
                    deleteMedicineCallApi(userMedicineId)
                }

            })
            view.findViewById<AppCompatButton>(R.id.button_no).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.cancel()
                }

            })
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
