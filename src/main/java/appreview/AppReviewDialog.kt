/*
 * Shows a review prompt in the view_prompt layout. The positive button opens the app's store
 * listing through a market URI built from its package name and then dismisses the dialog, and the
 * negative button only dismisses it. newInstance puts the session id into the arguments under
 * SESSION_ID.
 */
package appreview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.passportparking.mobile.epark.R

/** Asks for a review of the app: rate opens the app's store page, not now closes it. */
class AppReviewDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_prompt, container, false).apply {
            findViewById<TextView>(R.id.promptText).setText(R.string.app_review_prompt)
            findViewById<Button>(R.id.positiveButton).apply {
                setText(R.string.rate_app)
                setOnClickListener {
                    // The URI uses the running package name, so every build variant points at its
                    // own listing.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                    dismiss()
                }
            }
            findViewById<Button>(R.id.negativeButton).apply {
                setText(R.string.not_now)
                setOnClickListener { dismiss() }
            }
        }

    companion object {
        fun newInstance(sessionId: Long) = AppReviewDialog().apply { arguments = bundleOf("SESSION_ID" to sessionId) }
    }
}
