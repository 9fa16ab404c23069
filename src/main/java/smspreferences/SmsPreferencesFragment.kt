/*
 * Shows a yes or no prompt in a shared prompt layout. Either button sends the choice for the
 * session id in the fragment's arguments and removes the fragment at once. The fragment must be
 * made with newInstance, since save reads SESSION_ID through requireArguments.
 */
package smspreferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.passportparking.mobile.epark.R
import ic.Injector

/** Turns SMS reminders on or off for the new session; the choice is saved on the server. */
class SmsPreferencesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_prompt, container, false).apply {
            findViewById<TextView>(R.id.promptText).setText(R.string.sms_prompt)
            findViewById<Button>(R.id.positiveButton).apply {
                setText(R.string.sms_on)
                setOnClickListener { save(true) }
            }
            findViewById<Button>(R.id.negativeButton).apply {
                setText(R.string.sms_off)
                setOnClickListener { save(false) }
            }
        }

    private fun save(enabled: Boolean) {
        val graph = Injector.graph(requireContext())
        // toSingleDefault turns completion into a value so the request helper can take it; the
        // empty callback ignores the outcome, and removal does not wait for the reply.
        graph.api.request(graph.server.setSmsReminders(requireArguments().getLong("SESSION_ID"), enabled).toSingleDefault(enabled)) {}
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    companion object {
        fun newInstance(sessionId: Long) = SmsPreferencesFragment().apply { arguments = bundleOf("SESSION_ID" to sessionId) }
    }
}
