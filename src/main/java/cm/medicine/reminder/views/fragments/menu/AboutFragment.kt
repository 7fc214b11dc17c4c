/*
 * Shows a static about screen. Once the host activity is created, it fills in the toolbar title
 * and the version label. It also wires the toolbar menu button to open the host's drawer and makes
 * the rate entry open the app's store listing. Inflation happens in onCreateView and all wiring
 * later in initView, because the views must exist before findViewById can reach them.
 */
package cm.medicine.reminder.views.fragments.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.requireView

class AboutFragment: Fragment(){

    var title: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Utils.setTheme runs before inflate, so any theme it applies is already on the activity
        // when this layout's views are built.
        Utils.setTheme(requireActivity())
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.toolbar).findViewById<AppCompatTextView>(R.id.title).text = "About"
        requireView().findViewById<TextView>(R.id.version).text = "Version " + "2.6"
        // The cast requires the fragment to be hosted in MainActivity; under any other activity a
        // click throws ClassCastException.
        requireView().findViewById<View>(R.id.toolbar).findViewById<LinearLayout>(R.id.menu).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                (context as MainActivity).openDrawer()
            }
        })

        requireView().findViewById<TextView>(R.id.rate_app).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val appPackageName = activity?.packageName
                // The listing address is built from the running app's package name, so it follows
                // whatever package the app is installed under.
                val rateStore = "http://play.google.com/store/apps/details?id=$appPackageName"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rateStore)))
            }
        })
    }

}
