/*
 * Carries payment results from ControllerActivity to the screen that started the payment, as a
 * LiveData event plus the id of the session just created. onQuotePaid turns a paid-quote resource
 * into one of the events. clearEvent sets the event back to null, so a consumed event is not
 * delivered again to new observers. The plain vars hold context for the screens: where the payment
 * started, the last quote request, and which session gets the SMS or review prompt.
 */
package payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.quote.QuoteRequest
import io.parking.core.data.session.Session

/** Payment results, shared by the screen that starts a payment and ControllerActivity, which pays. */
class ConfirmPaymentSharedViewModel {
    enum class ConfirmPaymentEvent { SUCCESS, SUCCESS_SHOW_APP_REVIEW, SUCCESS_SHOW_SMS, QUOTE_EXPIRED }
    enum class ConfirmPaymentSource { ACTIVE_SESSION_SCREEN, ADD_TIME_SCREEN }

    var source: ConfirmPaymentSource? = null
    var lastQuoteRequest: QuoteRequest? = null
    var appReviewSessionId: Long? = null
    var smsSessionId: Long? = null

    private val eventData = MutableLiveData<ConfirmPaymentEvent?>()
    val events: LiveData<ConfirmPaymentEvent?> = eventData
    private val selectedSession = MutableLiveData<Long?>()
    val selectedSessionId: LiveData<Long?> = selectedSession

    fun clearEvent() {
        eventData.value = null
    }

    fun setSelectedSessionId(id: Long?) {
        selectedSession.value = id
    }

    /** Reports a paid quote: [isExtension] for added time, else a new session. */
    fun onQuotePaid(result: Resource<Session>, isExtension: Boolean, zoneSmsEnabled: Boolean) {
        val session = result.data
        eventData.value = when {
            // Without a session, only a quote_expired message produces an event; any other result
            // returns before assigning and leaves the previous event in place.
            session == null -> if (result.message == "quote_expired") ConfirmPaymentEvent.QUOTE_EXPIRED else return
            isExtension -> ConfirmPaymentEvent.SUCCESS
            else -> {
                // Only a new session changes the selected session and sets a prompt id; the zone's
                // SMS flag chooses between the SMS prompt and the app review.
                setSelectedSessionId(session.id)
                if (zoneSmsEnabled) {
                    smsSessionId = session.id
                    ConfirmPaymentEvent.SUCCESS_SHOW_SMS
                } else {
                    appReviewSessionId = session.id
                    ConfirmPaymentEvent.SUCCESS_SHOW_APP_REVIEW
                }
            }
        }
    }
}
