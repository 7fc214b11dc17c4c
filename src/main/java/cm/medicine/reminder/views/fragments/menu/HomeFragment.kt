/*
 * Hosts the home screen, where a two-tab bar swaps either a Today fragment or a Medicine Reminder
 * fragment into a container through the child fragment manager. After the view is created,
 * initBootomView registers a tab listener that routes each selection to displayViewHome. That
 * method restyles both tabs' custom views and replaces the container's fragment. onResume selects
 * the first tab again, so returning to the screen shows Today if the other tab was showing.
 * CustomAdapter maps the same two positions to the same fragments for a pager.
 */
package cm.medicine.reminder.views.fragments.menu

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.FragmentAdapter
import cm.medicine.reminder.views.fragments.home.MedicineReminderFragment
import cm.medicine.reminder.views.fragments.home.TodayFragment
import cm.medicine.reminder.views.fragments.requireView

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem

class HomeFragment : Fragment() {

    /**
     * Parallel to titleTabId: index 0 is Today and index 1 is Medicine Reminder, with the grey
     * icon as the unselected look.
     */
    val iconTabId = intArrayOf(R.drawable.ic_today, R.drawable.ic_medicine_reminder_grey)

    var titleTabId = arrayOf("Today", "Medicine Reminder")
    var doubleBackToExitPressedOnce: Boolean = false
    var transaction: FragmentTransaction? = null
    val adapter = FragmentAdapter(fragmentManager, true)
    var lastPosition: Int = 0

    init {
        transaction = fragmentManager?.beginTransaction()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.setTheme(requireActivity())
        return inflater.inflate(R.layout.activity_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initBootomView()
    }

    override fun onResume() {
        super.onResume()
        // Selecting tab 0 reaches onTabSelected only if another tab was selected. If tab 0 already
        // is, TabLayout reports a reselect, whose handler is empty, so nothing is rebuilt.
        requireView().findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(0)?.select()

    }

    @SuppressLint("ResourceType")
    private fun initBootomView() {
        // Titles and icons are taken by the same index from both arrays, pairing position 0 with
        // Today and 1 with Medicine Reminder.
        val todayItem = AHBottomNavigationItem(titleTabId[0], iconTabId[0])
        todayItem.setColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))

        val medicineReminderItem = AHBottomNavigationItem(titleTabId[1], iconTabId[1])
        medicineReminderItem.setColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))

        requireView().findViewById<TabLayout>(R.id.bottom_navigation).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            // A null tab is ignored; otherwise the tab's position becomes the page index.
            override fun onTabSelected(p0: TabLayout.Tab?) {
                if (p0 != null) {
                    displayViewHome(p0.position)
                }
            }
        })
        requireView().findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(0)?.select()
        // Called directly because selecting a tab that is already selected does not reach
        // onTabSelected. Without this call the container could stay empty on first show.
        displayViewHome(0)
    }

    private fun displayViewHome(position: Int) {
        // A new transaction is begun on every call because a committed transaction cannot be
        // committed again.
        val fragmentTrans = childFragmentManager.beginTransaction()
        val todayTabAt = requireView().findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(0)
        val navBarToday = todayTabAt?.customView
        val medicineReminderTabAt = requireView().findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(1)
        val navBarMedicineReminder = medicineReminderTabAt?.customView
        val todayImg = navBarToday?.findViewById<ImageView>(R.id.imageView)
        val medicineReminderImg = navBarMedicineReminder?.findViewById<ImageView>(R.id.imageView)
        val todayTv = navBarToday?.findViewById<TextView>(R.id.textView)
        val medicineReminderTv = navBarMedicineReminder?.findViewById<TextView>(R.id.textView)

        // Both tabs are first reset to the unselected icon and dark grey text, so only the branch
        // below highlights one. After any switch, just the chosen tab looks selected. If a tab has
        // no custom view, the ?. calls skip its styling and only the fragment swap happens.
        todayImg?.setImageResource(R.drawable.ic_today)
        medicineReminderImg?.setImageResource(R.drawable.ic_medicine_reminder_grey)

        todayTv?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.dark_gray))
        medicineReminderTv?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.dark_gray))

        StoreUserData(requireActivity())
        // Position 1 shows Medicine Reminder; 0 and any other value fall to Today, so a stray
        // position 2 would still show Today. Each call builds a new fragment instance, so the
        // shown page starts fresh on every switch.
        when (position) {

            1 -> {
                medicineReminderImg?.setImageResource(R.drawable.ic_medicine_reminder_clicked)
                medicineReminderTv?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))
                fragmentTrans?.replace(requireView().findViewById<FrameLayout>(R.id.container).id, MedicineReminderFragment())?.commit()
            }
            else -> {

                todayImg?.setImageResource(R.drawable.ic_today_selected)
                todayTv?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary))
                fragmentTrans?.replace(requireView().findViewById<FrameLayout>(R.id.container).id, TodayFragment())?.commit()
            }

        }

    }

    private fun initView() {
        //do nothing
    }

    /**
     * Position 0 gives TodayFragment, 1 gives MedicineReminderFragment, and anything else gives an
     * empty Fragment. Because getCount returns 2, a pager only ever asks for positions 0 and 1.
     */
    class CustomAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        override fun getItem(p0: Int): Fragment {
            val fragment: Fragment
            when (p0) {
                0 -> fragment = TodayFragment()
                1 -> fragment = MedicineReminderFragment()
                else -> fragment = Fragment()
            }
            return fragment
        }

        override fun getCount(): Int {
            return 2
        }

    }

}
