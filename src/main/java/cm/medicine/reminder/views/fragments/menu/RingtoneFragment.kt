/*
 * Shows a ringtone picker: a toolbar whose menu button opens the drawer, and a vertical list
 * filled from a Ringtones payload through a generic Adapter. Each row is bound by
 * RingtoneViewHolder, and its check mark shows only when the row's position equals the position
 * saved in the session. Tapping a row stops any current sound, plays that ringtone, saves the
 * position and redraws the list. The row's root listener also refuses codes above 2 unless the
 * session is premium, and playback stops when the fragment pauses.
 */
package cm.medicine.reminder.views.fragments.menu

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
import cm.medicine.reminder.models.Ringtones
import cm.medicine.reminder.models.RingtonesList
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.view_holder.RingtoneViewHolder

class RingtoneFragment : Fragment() {
    var title = ""
    /**
     * Starts at -1, which matches no position, and is overwritten from the session on every bind.
     */
    var mSelectedItem = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The theme call runs before the layout is inflated.
        Utils.setTheme(activity!!)
        return inflater.inflate(R.layout.fragment_ringtone, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initView dereferences view with !!, which holds here because onCreateView has already
        // returned the inflated layout.
        initView()
    }

    override fun onPause() {
        super.onPause()
        // Stops a preview started by a row tap, so sound does not continue after the screen goes
        // to the background.
        Utils.stopPlaying()
    }

    private fun initView() {
        val mActionBarToolbar = view!!.findViewById<View>(R.id.toolbar)
        val mTextNavHeader = mActionBarToolbar.findViewById<AppCompatTextView>(R.id.title)
        mTextNavHeader.text = "Ringtone"
        mActionBarToolbar.findViewById<LinearLayout>(R.id.menu).setOnClickListener {
            (context as MainActivity).openDrawer()
        }
        setData()
    }


    private fun setData() {
        val payload = Ringtones()
        // The same RecyclerView is looked up again for each setting.
        view!!.findViewById<RecyclerView>(R.id.list_ringtone).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.list_ringtone).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.list_ringtone).adapter =
            object : Adapter<RingtonesList, RingtoneViewHolder>(
                R.layout.item_list_ringtone,
                RingtoneViewHolder::class.java,
                RingtonesList::class.java,
                payload
            ) {
                override fun bindView(viewHolder: RingtoneViewHolder?, model: RingtonesList, position: Int) {
                    viewHolder?.onBind(context!!, model, position)

                    val radio = viewHolder?.itemView?.findViewById<View>(R.id.radio_button) as RadioButton

                    val parentAction =
                        viewHolder?.itemView!!.findViewById<View>(cm.medicine.reminder.alarm.R.id.parent_action) as RelativeLayout

                    val check = viewHolder.itemView!!.findViewById<View>(R.id.check) as ImageView

                    // The saved position is read on every bind, so each row reflects the last save
                    // rather than only what this fragment set.
                    mSelectedItem = Utils.getSession(context!!).ringtoneSave

                    // mark the saved ringtone as the selected one
                    radio.isChecked = mSelectedItem == position

                    // check from radio button
                    if (radio.isChecked) {
                        // The else branch is the plain negation, so every row ends with the check
                        // either VISIBLE or INVISIBLE and recycled rows never keep a stale state.
                        check.visibility = View.VISIBLE
                    } else if (!radio.isChecked) {
                        check.visibility = View.INVISIBLE
                    }

                    // check selected item to play radio
                    parentAction.setOnClickListener {
                        mSelectedItem = position
                        Utils.stopPlaying()
                        // Playback is one-based while positions are zero-based: tapping position 0
                        // plays ringtone 1.
                        Utils.playRingtone(context!!, position + 1)
                        // The zero-based position is stored, which is the same value bind compares
                        // against at the next redraw.
                        Utils.getSession(context!!).saveRingtone(position)
                        // Rebinding every row lets the previously checked row hide its check mark.
                        notifyDataSetChanged()
                    }


                    // without premium only ringtones with code up to 2 can be chosen
                    viewHolder.itemView.rootView.setOnClickListener {
                        // For example, in a non-premium session a row with code 3 opens the pro
                        // dialog and nothing is played or saved, while a row with code 2 is played
                        // and saved.
                        val premium = Utils.getSession(context!!).isPremium
                        if (premium) {
                            mSelectedItem = position
                            Utils.stopPlaying()
                            Utils.playRingtone(context!!, position + 1)
                            Utils.getSession(context!!).saveRingtone(position)
                            notifyDataSetChanged()
                        } else if (!premium) {
                            if (model.code > 2) {
                                (context as MainActivity).showDialogProVersion()
                            } else {
                                mSelectedItem = position
                                Utils.stopPlaying()
                                Utils.playRingtone(context!!, position + 1)
                                Utils.getSession(context!!).saveRingtone(position)
                                notifyDataSetChanged()
                            }
                        }
                    }
                }

            }
    }
}
