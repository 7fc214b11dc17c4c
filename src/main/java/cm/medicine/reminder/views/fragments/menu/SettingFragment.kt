/*
 * Shows the settings screen, where a vibration row is switched on and off and theme rows choose
 * between a light and a dark theme. The fragment inflates its layout, then sets up the toolbar and
 * fills a RecyclerView from Settings through a generic Adapter. Each row is wired in bindView
 * according to its model code, and the choices are read from and saved to the session returned by
 * Utils.getSession. The selected theme row is tracked in mSelectedItem, and this value is rebuilt
 * from the saved theme on every bind. Choosing a theme saves a color and a theme, then restarts
 * MainActivity or the app.
 */
package cm.medicine.reminder.views.fragments.menu

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout

import cm.medicine.reminder.R
import cm.medicine.reminder.models.Settings
import cm.medicine.reminder.models.SettingsList
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.requireView
import cm.medicine.reminder.views.view_holder.SettingViewHolder

class SettingFragment : Fragment() {

    /**
     * Holds the adapter position of the checked theme row, with -1 meaning no row is checked.
     * bindView sets it again from the saved theme, so it only lasts until the next rebind.
     */
    var mSelectedItem = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sets the theme before inflation; activity!! throws if the fragment is not attached.
        Utils.setTheme(activity!!)

        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * initView looks up views through requireView, so it runs here, after onCreateView has
     * returned the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.toolbar).findViewById<AppCompatTextView>(R.id.title).apply {
            text = "Settings"
        }

        // The cast throws a ClassCastException if the fragment is hosted by any activity other
        // than MainActivity.
        requireView().findViewById<View>(R.id.toolbar).findViewById<LinearLayout>(R.id.menu).setOnClickListener {
            (context as MainActivity).openDrawer()
        }

        setData()
    }

    private fun setData() {

        val settings = Settings()

        val listSetting = requireView().findViewById<RecyclerView>(R.id.list_setting)
        listSetting.setHasFixedSize(true)
        listSetting.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Every row uses the item_list_ringtone layout, and its behavior is chosen in bindView by
        // model.code.
        listSetting.adapter = object : Adapter<SettingsList, SettingViewHolder>(R.layout.item_list_ringtone, SettingViewHolder::class.java, SettingsList::class.java, settings) {

            override fun bindView(holder: SettingViewHolder?, model: SettingsList, position: Int) {

                holder?.onBind(context!!, model)

                val radio = holder!!.itemView.findViewById<View>(R.id.radio_button) as RadioButton
                val parentAction = holder.itemView.findViewById<View>(cm.medicine.reminder.alarm.R.id.parent_action) as RelativeLayout
                val check = holder.itemView.findViewById<View>(R.id.check) as ImageView

                //Update check data in vibration
                val session = Utils.getSession(context!!)

                // Only the row whose code is 1 takes its check mark from the saved vibration flag;
                // the other rows take it from their radio state further down.
                val isVibration = session.isVibration
                if (isVibration) {
                    if (model.code == 1) check.visibility = View.VISIBLE
                } else {
                    if (!isVibration) if (model.code == 1) check.visibility = View.INVISIBLE
                }

                //Default selected item
                val themeSave = session.themeSave
                // Maps the saved theme to a position: dark sets mSelectedItem to 2 while the code
                // 3 row binds. Light, or any other stored value, sets it to 1 while the code 2 row
                // binds, so an unknown theme falls back to light.
                if (themeSave == Utils.THEME_LIGHT) {
                    if (model.code == 2) mSelectedItem = 1
                } else if (themeSave == Utils.THEME_DARK) {
                    if (model.code == 3) mSelectedItem = 2
                } else {
                    if (model.code == 2) mSelectedItem = 1
                }


                // Theme rows act as a single-choice group. For example, with mSelectedItem at 2,
                // only position 2 is checked and shows its check mark.
                if (model.code != 1) {
                    radio.isChecked = mSelectedItem == position

                    if (radio.isChecked) {
                        check.visibility = View.VISIBLE
                    } else {
                        if (!radio.isChecked) {
                            check.visibility = View.INVISIBLE
                        }
                    }

                    // The branch is chosen by position, not by code: position 1 saves light and
                    // position 2 saves dark. Any other position only moves the selection.
                    // MainActivity is then relaunched with CLEAR_TOP so that the new theme is
                    // applied.
                    parentAction.setOnClickListener {

                        mSelectedItem = position

                        when (position) {
                            1 -> {
                                //Set color
                                StoreUserData(activity).setInt(Utils.THEME_COLOR, R.color.colorPrimary)

                                //Light
                                Utils.getSession(context!!).saveTheme(Utils.THEME_LIGHT)

                                // Force restart application
                                val i = Intent(activity, MainActivity::class.java)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(i)

                            }
                            2 -> {
                                //Set color
                                StoreUserData(activity).setInt(Utils.THEME_COLOR, R.color.colorPrimary_dark)

                                //Dark


                                Utils.getSession(context!!).saveTheme(Utils.THEME_DARK)

                                // Force restart application
                                val i = Intent(activity, MainActivity::class.java)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(i)

                            }
                            else -> {
                            }
                        }

                        // Rebinds every row, which works out mSelectedItem again from the theme
                        // that was just saved and refreshes all the radios.
                        notifyDataSetChanged()

                    }

                    holder.itemView.rootView?.setOnClickListener {

                        // Premium users go through the same theme switch, but it also records
                        // saveFromSetting(true) and restarts through Utils.restartApp. For other
                        // users, a tap only opens the pro dialog on the code 3 row and does
                        // nothing on other rows.
                        if (Utils.getSession(context!!).isPremium) {

                            mSelectedItem = position

                            when (position) {
                                1 -> {
                                    //Set color
                                    StoreUserData(activity).setInt(Utils.THEME_COLOR, R.color.colorPrimary)

                                    //Light
                                    Utils.getSession(context!!).saveTheme(Utils.THEME_LIGHT)
                                    Utils.getSession(context!!).saveFromSetting(true)

                                    // Force restart application
                                    Utils.restartApp(context!!)
                                }
                                2 -> {
                                    //Set color
                                    StoreUserData(activity).setInt(Utils.THEME_COLOR, R.color.colorPrimary_dark)

                                    //Dark
                                    Utils.getSession(context!!).saveTheme(Utils.THEME_DARK)
                                    Utils.getSession(context!!).saveFromSetting(true)

                                    // Force restart application
                                    Utils.restartApp(context!!)
                                }
                                else -> {
                                }
                            }

                            notifyDataSetChanged()

                        } else {
                            if (model.code == 3) (context as MainActivity).showDialogProVersion()
                        }

                    }

                } else {
                    // Toggles vibration from the current check visibility and saves the new state
                    // to the session. A GONE check matches neither branch, so nothing is saved.
                    holder.itemView.rootView?.setOnClickListener {
                        when (check.visibility) {
                            View.VISIBLE -> {
                                check.visibility = View.INVISIBLE
                                Utils.getSession(context!!).saveIsVibration(false)
                            }
                            View.INVISIBLE -> {
                                check.visibility = View.VISIBLE
                                Utils.getSession(context!!).saveIsVibration(true)
                            }
                        }
                    }
                }
            }
        }

    }
}
