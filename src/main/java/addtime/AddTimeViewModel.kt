/*
 * Holds the state of adding time to a session. loadSession fills sessionId and session, the rate
 * comes back as LiveData and is pushed in again through setRate, and duration and price are set
 * directly or from a shortcut. updateQuoteRequest turns that state into a QuoteRequest, applying
 * first any restored request: its duration replaces the selection and its fee is looked up among
 * the rate's increments. createQuote should run once session and rate have arrived. It builds the
 * request, stores it on the shared ConfirmPaymentSharedViewModel and returns the quote call as
 * LiveData.
 */
package addtime

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.ParkingService
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRequest
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import payment.ConfirmPaymentSharedViewModel

/** The add-time sheet: the session, its zone's rate, the chosen duration (minutes) and its price. */
class AddTimeViewModel(
    private val service: ParkingService,
    private val quoteService: QuoteService,
    private val api: AuthorizationEventProvider,
    private val confirmPayment: ConfirmPaymentSharedViewModel,
) {
    val sessionId = MutableLiveData<Long>()
    val session = MutableLiveData<Session>()
    val rate = MutableLiveData<Resource<Rate>>()
    val duration = MutableLiveData<Long>()
    val price = MutableLiveData<Float>()
    private lateinit var quoteRequest: QuoteRequest
    private var restoredRequest: QuoteRequest? = null

    fun loadSession(id: Long) {
        sessionId.value = id
        // The session is set only when the answer carries data, so a failed call leaves the
        // previous session in place; the callback runs on the main thread, which is why value can
        // be assigned directly.
        api.request(service.session(id)) { resource -> resource.data?.let { session.value = it } }
    }

    fun loadRate(sessionId: Long): LiveData<Resource<Rate>> = api.resource(service.rate(sessionId))

    /**
     * Makes the same server call as loadRate, because the rate of an extension already starts at
     * the session's end.
     */
    fun loadIncrementRate(sessionId: Long): LiveData<Resource<Rate>> = loadRate(sessionId)

    fun setRate(resource: Resource<Rate>) {
        rate.value = resource
    }

    fun setSelectedDuration(minutes: Long) {
        duration.value = minutes
    }

    fun setSelectedFee(fee: Float) {
        price.value = fee
    }

    fun selectShortcut(shortcut: Rate.Shortcut) {
        setSelectedDuration(shortcut.duration)
        setSelectedFee(shortcut.fee)
    }

    /** Keeps a request to come back to once the rate is shown again. */
    fun restoreQuoteRequest(request: QuoteRequest?) {
        restoredRequest = request
    }

    /** Builds the request from the selection, or brings back a restored one with its fee from the rate. */
    fun updateQuoteRequest() {
        // A restored request is used once and then cleared, so later calls build from the current
        // selection again.
        restoredRequest?.let { restored ->
            setSelectedDuration(restored.duration)
            // The fee is found only if the rate has loaded and an increment matches the duration
            // exactly; with a restored duration of 60 and increments 30 and 60, price becomes the
            // 60-minute parkingFee, and with no match price keeps its earlier value.
            rate.value?.data?.increments?.rates?.firstOrNull { it.increment == restored.duration }
                ?.let { setSelectedFee(it.fees.parkingFee) }
            restoredRequest = null
        }
        val session = session.value
        // Without a session, the zone id is 0 and space and plate are null; without a duration, it
        // is 0.
        quoteRequest = QuoteRequest(session?.zone?.id ?: 0, sessionId.value, session?.space?.number,
            session?.vehicle?.licensePlateNumber, duration.value ?: 0)
    }

    /** A quote for the chosen duration; its request is kept as the shared view model's last one. */
    fun createQuote(): LiveData<Resource<Quote>> {
        // quoteRequest is lateinit, and this call makes sure it is set before it is read below.
        updateQuoteRequest()
        val request = quoteRequest
        confirmPayment.lastQuoteRequest = request
        return api.resource(quoteService.createQuote(request))
    }
}
