/*
 * Runs one of several small flows in a single layout, chosen by the Controller value in the start
 * intent. The two quote flows load the quote by id, show the zone, space or plate, and total, and
 * pay on tap. The paid result goes to the shared view model in the graph before the activity
 * finishes. The session-detail flow observes one session and lists its zone, space or plate, end
 * time and total. Views are looked up lazily, so they must be touched only after setContentView.
 */
package io.parking.core.ui.activities.controller

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.passportparking.mobile.epark.R
import common.CurrencyFormatter
import common.SessionStatusKeys
import ic.Injector
import io.parking.core.data.Status
import io.parking.core.ui.widgets.LoadingButton
import re.formatRange
import xe.Message
import xe.MessageBuilder

/** Hosts the flows that the sessions screen and the add-time sheet start, named by CONTROLLER_KEY. */
class ControllerActivity : AppCompatActivity() {
    companion object {
        /**
         * ADD_TIME pays an extension and CONFIRM_PAYMENT a new session; the value picks the bundle
         * key and the isExtension flag that showQuote gets.
         */
        enum class Controller { ADD_TIME_CONTROLLER, CONFIRM_PAYMENT_CONTROLLER, CREATE_SESSION_CONTROLLER, SESSION_DETAIL_CONTROLLER }
    }

    private val graph by lazy { Injector.graph(this) }
    private val title by lazy { findViewById<TextView>(R.id.controllerTitle) }
    private val text by lazy { findViewById<TextView>(R.id.controllerText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_controller)
        // The cast throws if the intent lacks CONTROLLER_KEY, and the !! below throws if the
        // matching bundle is missing.
        when (intent.getSerializableExtra("CONTROLLER_KEY") as Controller) {
            Controller.ADD_TIME_CONTROLLER -> showQuote(intent.getBundleExtra("ADD_TIME_BUNDLE_KEY")!!, true)
            Controller.CONFIRM_PAYMENT_CONTROLLER -> showQuote(intent.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!, false)
            Controller.CREATE_SESSION_CONTROLLER -> title.setText(R.string.start_parking)
            Controller.SESSION_DETAIL_CONTROLLER -> {
                title.setText(R.string.session_detail)
                // A missing SESSION_ID reads as 0.
                graph.sessions.get(intent.getLongExtra("SESSION_ID", 0)).observe(this) { resource ->
                    val session = resource.data ?: return@observe
                    // listOfNotNull drops the second line when the session has neither space nor
                    // vehicle; formatRange with 0 minutes shows the end time itself in the zone's
                    // timezone.
                    text.text = listOfNotNull("${session.zone.number} · ${session.zone.name}",
                        session.space?.number ?: session.vehicle?.licensePlateNumber,
                        formatRange(this, 0, session.endTime, session.zone.timeZone),
                        CurrencyFormatter.format(session.total, session.currency, this)).joinToString("\n")
                }
            }
        }
    }

    /** The quote's total and a pay button; the paid result goes to the shared view model. */
    private fun showQuote(bundle: Bundle, isExtension: Boolean) {
        title.setText(R.string.confirm_payment)
        val quoteId = bundle.getLong("QUOTE_ID")
        val pay = findViewById<LoadingButton>(R.id.payButton)
        // The pay button is made visible only once quote data arrives; a resource without data
        // leaves the screen as it is.
        graph.api.resource(graph.server.quote(quoteId)).observe(this) { resource ->
            val quote = resource.data ?: return@observe
            text.text = listOf("${bundle.getString("ZONE_NUMBER")} · ${bundle.getString("ZONE_NAME")}",
                bundle.getString("SPACE_OR_LPN"), CurrencyFormatter.format(quote.total, quote.currency, this)).joinToString("\n")
            pay.visibility = View.VISIBLE
        }
        pay.button?.setOnClickListener {
            pay.isLoading = true
            graph.api.request(graph.server.payQuote(quoteId)) { result ->
                result.data?.let { SessionStatusKeys.setDefaultZoneId(it.zone.id) }
                graph.confirmPayment.onQuotePaid(result, isExtension, bundle.getBoolean("ZONE_SMS_ENABLED"))
                // Only a payment error other than quote_expired keeps the screen open, turning the
                // spinner off and showing a toast. Success and an expired quote both finish,
                // leaving the event that onQuotePaid set for the screen behind.
                if (result.status == Status.ERROR && result.message != "quote_expired") {
                    pay.isLoading = false
                    MessageBuilder(this).setMessage(Message.error(getString(R.string.error_payment))).show()
                } else {
                    finish()
                }
            }
        }
    }
}
