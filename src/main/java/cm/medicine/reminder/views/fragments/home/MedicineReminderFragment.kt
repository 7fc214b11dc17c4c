/*
 * Lists the stored medicines in a vertical RecyclerView and keeps that list current. onCreateView
 * applies the theme and registers a receiver for ACTION_UPDATE_DATABASE, which onDestroyView
 * removes again; onViewCreated sets the layout manager and the add button. setList, run on each
 * resume and each broadcast, reads the database afresh and attaches a new adapter, while onClick
 * from the rows only redraws the current one. Subclasses override setList to show other data in
 * the same screen.
 */
package cm.medicine.reminder.views.fragments.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import cm.medicine.reminder.R
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.listener.onClickDoneSkip
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.view_holder.ListAllMedicineViewHolder1

/**
 * HomeFragment's "Medicine Reminder" tab: one row per stored medicine with all its reminder times.
 * Its add button opens AddMedicationFragment through MainActivity.displayView. The list is rebuilt
 * on resume and whenever the database changes (ACTION_UPDATE_DATABASE).
 */
open class MedicineReminderFragment : Fragment(), onClickDoneSkip {

    /**
     * Built on first use, from whatever context the fragment has at that moment.
     */
    val database: DatabaseHandler by lazy { DatabaseHandler(context) }
    var adapter: RecyclerView.Adapter<*>? = null

    /**
     * Any broadcast it gets rebuilds the list; the filter registered in onCreateView lets through
     * only ACTION_UPDATE_DATABASE.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before the layout is inflated, as Utils.setTheme asks; activity!! throws if the
        // fragment is not attached.
        Utils.setTheme(activity!!)
        activity?.registerReceiver(broadcastReceiver, IntentFilter(Utils.ACTION_UPDATE_DATABASE))
        return inflater.inflate(R.layout.fragment_all_medicine, container, false)
    }

    override fun onDestroyView() {
        // Pairs with the registration in onCreateView, so each view lifetime registers once and
        // unregisters once.
        activity?.unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView_all_medicine).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The cast assumes MainActivity hosts this fragment, or the tap throws.
        view.findViewById<Button>(R.id.button_add_medicine).setOnClickListener {
            (context as MainActivity).displayView(ADD_MEDICATION_SLOT)
        }
    }

    override fun onResume() {
        super.onResume()
        setList()
    }

    override fun onClick() {
        // Redraws the rows without reading the database again; added or removed medicines show
        // only after setList.
        adapter?.notifyDataSetChanged()
    }

    open fun setList() {
        val medicines = ArrayList(database.allMedicines)
        adapter = object : Adapter<Medicines, ListAllMedicineViewHolder1>(R.layout.item_list_all_medicine,
                ListAllMedicineViewHolder1::class.java, Medicines::class.java, medicines) {
            override fun bindView(holder: ListAllMedicineViewHolder1?, model: Medicines?, position: Int) {
                holder?.onBind(context, model, database, this@MedicineReminderFragment)
            }
        }
        // With no view yet, or none any more, the new adapter is kept in adapter but attached to
        // no list.
        view?.findViewById<RecyclerView>(R.id.recyclerView_all_medicine)?.adapter = adapter
    }

    companion object {
        /**
         * Position of AddMedicationFragment in MainActivity's fragment adapter (see setFragment).
         */
        const val ADD_MEDICATION_SLOT = 5
    }
}
