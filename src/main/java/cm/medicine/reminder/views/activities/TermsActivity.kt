/*
 * Shows a static page: the toolbar title is picked from the "tag" extra, and the same tag is sent
 * to getStaticPage. onCreate sets the theme and layout, then initViews builds a non-cancellable
 * spinner and calls callApi. callApi shows the spinner while the request runs and hides it on
 * either a response or a failure. When the JSON reply has success set to true, its "data" string
 * is rendered as HTML into textView_content.
 */
package cm.medicine.reminder.views.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.view.View

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.Utils

import com.kaopiz.kprogresshud.KProgressHUD

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsActivity : AppCompatActivity() {
    /**
     * Set to this activity in onCreate; the progress HUD and the connectivity check use it as
     * their context.
     */
    lateinit var activity: AppCompatActivity
    lateinit var kpProgressHUD: KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setTheme(this)
        // This must be assigned before initViews runs, because both the HUD and callApi read it.
        activity = this
        setContentView(R.layout.activity_terms)
        initViews()
    }

    private fun initViews() {
        // Any tag other than this exact string gets the privacy title. A missing extras bundle or
        // tag throws here, outside the try block.
        if (intent.extras!!.getString("tag")!! == "terms_and_condtion") {
            findViewById<View>(R.id.toolbar_term).findViewById<AppCompatTextView>(R.id.title).text = getString(R.string.title_terms)
        } else {
            findViewById<View>(R.id.toolbar_term).findViewById<AppCompatTextView>(R.id.title).text = getString(R.string.title_privacy)
        }

        //ProgresModaldialog
        kpProgressHUD = KProgressHUD(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
        try {
            callApi()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun callApi() {
        try {
            // With no connection, nothing is requested and the spinner is never shown, so the
            // content view keeps its layout text.
            if (!NetworkUtil.isConnected(activity)) {
                return
            }
            kpProgressHUD.show()
            val api = Utils.callApi()
            api.getStaticPage(intent.extras!!.getString("tag")!!)
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (kpProgressHUD.isShowing) {
                                kpProgressHUD.dismiss()
                            }
                            try {
                                // A null body gives JSONObject(null), which throws and is caught
                                // below, so the view is left unchanged.
                                val responseData = response.body()?.string()
                                val jsonObject = JSONObject(responseData)
                                // A reply with success set to false is ignored, and no message is
                                // shown.
                                if (jsonObject.getBoolean("success")) {
                                    findViewById<AppCompatTextView>(R.id.textView_content).text = Html.fromHtml(jsonObject.getString("data"))
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            if (kpProgressHUD.isShowing) {
                                kpProgressHUD.dismiss()
                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
