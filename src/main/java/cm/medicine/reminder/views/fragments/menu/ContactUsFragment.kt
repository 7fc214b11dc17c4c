/*
 * Lets the user write a message and hand it to an email app. The toolbar gets its title and a
 * drawer button, and a text watcher keeps the send button enabled only while the input holds text.
 * The send click reads the input and passes it, with a fixed recipient array, to sendEmail, which
 * fires a mailto intent. All wiring runs in initView after the activity is created, once the
 * inflated views can be looked up.
 */
package cm.medicine.reminder.views.fragments.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.requireView

class ContactUsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Utils.setTheme(requireActivity())
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.toolbar).findViewById<AppCompatTextView>(R.id.title).text = "Contact Us"
        // The context must be a MainActivity, or the cast throws ClassCastException on click.
        requireView().findViewById<View>(R.id.toolbar).findViewById<LinearLayout>(R.id.menu).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                (context as MainActivity).openDrawer()
            }
        })

        requireView().findViewById<EditText>(R.id.edit_text_input).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // The button is disabled only when the new text is non-null and empty. Deleting
                // the last character gives length 0 and disables it, and typing one character
                // enables it again. Until the first edit, the button keeps whatever state the
                // layout gives it.
                requireView().findViewById<AppCompatButton>(R.id.button_send).isEnabled = !(p0 != null && p0.isEmpty())
            }
        })

        requireView().findViewById<AppCompatButton>(R.id.button_send).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The input is read at click time, so the message is the field's current text, not
                // the text seen by the last watcher callback.
                val emailContent = requireView().findViewById<EditText>(R.id.edit_text_input).text.toString()
                val emailRecipient = arrayOf("support@app.example")

                sendEmail(emailRecipient, emailContent)
            }
        })

    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI limits the choice to apps that handle mailto links.
     * Recipients go in EXTRA_EMAIL as a string array and the typed text in EXTRA_TEXT.
     */
    private fun sendEmail(addresses: Array<String>, bodyMessage: String){
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        intent.putExtra(Intent.EXTRA_TEXT, bodyMessage)

        startActivity(intent)
    }


}
