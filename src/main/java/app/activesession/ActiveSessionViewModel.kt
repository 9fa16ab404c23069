/*
 * Drives the active-sessions screen through one ActiveSessionState held in LiveData, which is
 * changed only through update, so each change copies the previous state. start, resume and
 * refreshSessionState raise a loading flag or clear the zone, then call load. load fetches the
 * session state and the sessions together and splits the sessions into active and quick-park
 * lists. parkAgain and confirmPayment start server calls whose outcome lands in the state as a
 * quote id, a zone or a pendingAction, which markQuoteRequested and acknowledgeError reset. Quotes
 * from parkAgain are cached by id so quoteFor can hand them back.
 */
package app.activesession

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.passportparking.mobile.epark.R
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.ParkingService
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRequest
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionState
import io.parking.core.data.zone.Zone
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit
import org.threeten.bp.Duration
import settings.SettingsRepository
import util.Clock

class ActiveSessionViewModel(
    private val service: ParkingService,
    private val quoteService: QuoteService,
    private val api: AuthorizationEventProvider,
    private val settings: SettingsRepository,
) {
    /**
     * A null field means that value has not been loaded or chosen yet; each one is replaced only
     * through copy in update.
     */
    data class ActiveSessionState(
        val activeSessions: List<Session> = emptyList(),
        val quickParkSessions: List<Session> = emptyList(),
        val sessionState: SessionState? = null,
        val isLoading: Boolean = false,
        val isUpdating: Boolean = false,
        val zone: Zone? = null,
        val quoteId: String? = null,
        val quoteError: String? = null,
        val zoneNumber: String? = null,
        val zoneName: String? = null,
        val spaceOrLpn: String? = null,
        val zoneSmsEnabled: Boolean? = null,
        val isCommercialZoneSelected: Boolean? = null,
        val pendingAction: PendingAction? = null,
    ) {
        /**
         * NONE is what acknowledgeError sets; the other values record which request failed or
         * which action cannot go ahead.
         */
        enum class PendingAction { NONE, QUOTE_REQUEST, ZONE_REQUEST, QUICK_PARK_UNAVAILABLE, SINGLE_ZONE_CLOSED, SESSIONS_UNAVAILABLE }
    }

    private val state = MutableLiveData<ActiveSessionState>()
    val viewState: LiveData<ActiveSessionState> = state
    /**
     * Filled by parkAgain and read by quoteFor; nothing in this class removes entries.
     */
    private val quotes = HashMap<Long, Quote>()
    /**
     * Set by the latest parkAgain and read by locationType, so it describes only the last
     * park-again request.
     */
    private var isSpaceLocation = false

    /** Ticks every second while observed. */
    val clock: LiveData<Long> = object : MutableLiveData<Long>() {
        private var ticks: Disposable? = null
        override fun onActive() {
            // interval counts 0, 1, 2 and so on from each activation and emits on a background
            // scheduler, which is why postValue is used rather than setValue.
            ticks = Observable.interval(1, TimeUnit.SECONDS).subscribe(::postValue)
        }
        override fun onInactive() {
            // Runs when the last observer goes inactive, so the tick stops; the next onActive
            // starts counting again from 0.
            ticks?.dispose()
        }
    }

    /** Payment is asked for at once when the account has a single zone. */
    val requiresPayment: Boolean
        get() = state.value?.sessionState?.zoneOptions?.size == 1

    private fun update(change: (ActiveSessionState) -> ActiveSessionState) {
        // Before the first change the state is null, so the change is applied to a default
        // ActiveSessionState.
        state.value = change(state.value ?: ActiveSessionState())
    }

    fun start() {
        update { it.copy(isLoading = true) }
        load()
    }

    fun resume() {
        update { it.copy(isUpdating = true) }
        load()
    }

    fun refreshSessionState() {
        update { it.copy(zone = null) }
        load()
    }

    /** Loads the session state and the sessions: active ones, and the newest ended one per zone. */
    private fun load() {
        // zip waits for both calls, and if either fails the resource has no data.
        api.request(Single.zip(service.sessionState(), service.sessions(), BiFunction(::Pair))) { resource ->
            val (sessionState, sessions) = resource.data ?: return@request update {
                it.copy(isLoading = false, isUpdating = false, pendingAction = ActiveSessionState.PendingAction.SESSIONS_UNAVAILABLE)
            }
            settings.sessionOptions = sessionState.options
            val now = Clock.now()
            // isAfter is strict, so a session ending exactly now counts as ended.
            val (active, ended) = sessions.partition { it.endTime.isAfter(now) }
            update {
                it.copy(
                    activeSessions = active,
                    quickParkSessions = ended.groupBy { s -> s.zone.id }.values.map { z -> z.maxByOrNull { s -> s.endTime }!! }
                        .sortedByDescending { s -> s.endTime },
                    sessionState = sessionState,
                    isLoading = false,
                    isUpdating = false,
                )
            }
        }
    }

    /** The quick-park sessions in these zones, in the zones' order. */
    fun sessionsFor(zoneIds: List<Long>): List<Session> =
        zoneIds.flatMap { id -> state.value?.quickParkSessions.orEmpty().filter { it.zone.id == id } }

    /** Asks for a quote to park again as in [session]: same zone, space or plate, and duration. */
    fun parkAgain(session: Session) {
        // Only an explicit false blocks the request; a session state that is not loaded yet lets
        // it through.
        if (state.value?.sessionState?.canQuickPark == false) {
            return update { it.copy(pendingAction = ActiveSessionState.PendingAction.QUICK_PARK_UNAVAILABLE) }
        }
        // toMinutes truncates, so a session of 90 minutes and 30 seconds asks for 90.
        val minutes = Duration.between(session.startTime, session.endTime).toMinutes()
        // A null sessionId makes this a quote for a new session, not an extension of the old one.
        val request = QuoteRequest(session.zone.id, null, session.space?.number, session.vehicle?.licensePlateNumber, minutes)
        isSpaceLocation = session.space != null
        api.request(quoteService.createQuote(request)) { resource ->
            val quote = resource.data ?: return@request update {
                it.copy(pendingAction = ActiveSessionState.PendingAction.QUOTE_REQUEST, quoteError = resource.message)
            }
            quotes[quote.id] = quote
            update {
                it.copy(
                    quoteId = quote.id.toString(),
                    zoneNumber = session.zone.number,
                    zoneName = session.zone.name,
                    spaceOrLpn = session.space?.number ?: session.vehicle?.licensePlateNumber,
                    zoneSmsEnabled = session.zone.settings.smsEnabled,
                    isCommercialZoneSelected = session.zone.settings.isCommercial,
                )
            }
        }
    }

    /** Asks the server for the account's single zone: open -> zone, closed or failed -> a pending action. */
    fun confirmPayment() {
        // Runs only when there is exactly one zone option; otherwise nothing happens.
        val zoneId = state.value?.sessionState?.zoneOptions?.singleOrNull()?.id ?: return
        api.request(service.zone(zoneId)) { resource ->
            val zone = resource.data
            update {
                when {
                    zone == null -> it.copy(pendingAction = ActiveSessionState.PendingAction.ZONE_REQUEST)
                    zone.isOpen -> it.copy(zone = zone)
                    else -> it.copy(pendingAction = ActiveSessionState.PendingAction.SINGLE_ZONE_CLOSED, zoneNumber = zone.number)
                }
            }
        }
    }

    /**
     * Returns a new LiveData on each call, and it stays empty when the id is not in the cache.
     */
    fun quoteFor(id: Long): LiveData<Quote> = MutableLiveData<Quote>().apply { quotes[id]?.let { value = it } }

    /**
     * Clears quoteId, so states observed later no longer carry the same quote.
     */
    fun markQuoteRequested() = update { it.copy(quoteId = null) }

    fun acknowledgeError() = update { it.copy(pendingAction = ActiveSessionState.PendingAction.NONE, quoteError = null) }

    /**
     * Reflects the session of the most recent parkAgain; before any call it reports a plate.
     */
    fun locationType(context: Context): String =
        context.getString(if (isSpaceLocation) R.string.location_space else R.string.location_plate)
}
