// Stand-in for the parking server, which can't be had here: an in-memory server that does the
// real work from its data (start data: server.json beside this folder). It answers 401 once signed out.
package stubs

import com.google.gson.Gson
import io.parking.core.data.api.ApiError
import io.parking.core.data.api.ParkingService
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRequest
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionState
import io.parking.core.data.zone.Zone
import io.reactivex.Completable
import io.reactivex.Single
import org.threeten.bp.OffsetDateTime

class ParkingServer(data: Data) : ParkingService, QuoteService {
    class Data(val currency: String, val wallet: Float, val quoteLifetimeSeconds: Long, val paymentMethods: List<String>,
               val sessionState: SessionState, val zones: List<ZoneData>, val sessions: List<SessionData>)
    data class ZoneData(val zone: Zone, val increments: List<Rate.Increments.Rate>, val shortcuts: List<Rate.Shortcut>)
    class SessionData(val id: Long, val zoneId: Long, val space: String?, val plate: String?, val startedMinutesAgo: Long,
                      val minutes: Long, val total: Float)
    private class PendingQuote(val quote: Quote, val request: QuoteRequest)

    var signedIn = true
    var quoteLifetimeSeconds = data.quoteLifetimeSeconds
    var walletBalance = data.wallet
    var sessionState = data.sessionState
    val zones = data.zones.associateBy { it.zone.id }.toMutableMap()
    val sessions = mutableMapOf<Long, Session>()
    val smsReminders = mutableMapOf<Long, Boolean>()
    private val currency = data.currency
    private val paymentMethods = data.paymentMethods
    private val quotes = mutableMapOf<Long, PendingQuote>()
    private var nextId = 1000L

    init {
        val now = OffsetDateTime.now()
        data.sessions.forEach {
            val start = now.minusMinutes(it.startedMinutesAgo)
            sessions[it.id] = Session(it.id, zones.getValue(it.zoneId).zone, it.space?.let(Session::Space),
                it.plate?.let(Session::Vehicle), start, start.plusMinutes(it.minutes), it.total, currency, null)
        }
    }

    private fun <T> answer(body: () -> T): Single<T> = Single.fromCallable {
        synchronized(this) {
            if (!signedIn) throw ApiError(401, "unauthorized")
            body()
        }
    }

    private fun Session.withWallet() = copy(wallet = Session.Wallet(walletBalance))

    private fun find(id: Long?) = sessions[id] ?: throw ApiError(404, "session_not_found")

    override fun sessionState() = answer { sessionState }

    override fun sessions() = answer { sessions.values.sortedBy { it.endTime }.map { it.withWallet() } }

    override fun session(id: Long) = answer { find(id).withWallet() }

    override fun zone(id: Long) = answer { zones[id]?.zone ?: throw ApiError(404, "not_found") }

    override fun rate(sessionId: Long) = answer {
        val session = find(sessionId)
        val zone = zones[session.zone.id] ?: throw ApiError(404, "not_found")
        Rate(currency, session.endTime, zone.zone.timeZone, zone.zone.isOpen, zone.increments.isEmpty(), zone.shortcuts,
            Rate.Increments(zone.increments))
    }

    override fun setSmsReminders(sessionId: Long, enabled: Boolean): Completable =
        answer { smsReminders[find(sessionId).id] = enabled }.ignoreElement()

    /** The total is the zone rate's fee for that duration, an increment's or a shortcut's. */
    override fun createQuote(request: QuoteRequest) = answer {
        val extended = request.sessionId?.let(::find)
        val zone = zones[extended?.zone?.id ?: request.zoneId] ?: throw ApiError(404, "not_found")
        if (!zone.zone.isOpen) throw ApiError(422, "zone_closed")
        if (extended == null && request.spaceNumber == null && request.licensePlate == null) throw ApiError(400, "argument_missing")
        val fee = zone.increments.firstOrNull { it.increment == request.duration }?.fees?.parkingFee
            ?: zone.shortcuts.firstOrNull { it.duration == request.duration }?.fee
            ?: throw ApiError(400, "bad_request")
        val quote = Quote(nextId++, fee, currency, OffsetDateTime.now().plusSeconds(quoteLifetimeSeconds), paymentMethods)
        quotes[quote.id] = PendingQuote(quote, request.copy(zoneId = zone.zone.id))
        quote
    }

    override fun quote(id: Long) = answer { quotes[id]?.quote ?: throw ApiError(404, "not_found") }

    /** Charges the wallet and starts a session, or makes the quoted session longer. */
    override fun payQuote(id: Long) = answer {
        val pending = quotes.remove(id) ?: throw ApiError(404, "not_found")
        val now = OffsetDateTime.now()
        if (!now.isBefore(pending.quote.expiresAt)) throw ApiError(410, "quote_expired")
        val request = pending.request
        walletBalance -= pending.quote.total
        val session = request.sessionId?.let(::find)?.let {
            it.copy(endTime = it.endTime.plusMinutes(request.duration), total = it.total + pending.quote.total)
        } ?: Session(nextId++, zones.getValue(request.zoneId).zone, request.spaceNumber?.let(Session::Space),
            request.licensePlate?.let(Session::Vehicle), now, now.plusMinutes(request.duration), pending.quote.total, currency, null)
        sessions[session.id] = session
        session.withWallet()
    }

    companion object {
        fun start() = ParkingServer(Gson().fromJson(ParkingServer::class.java.getResourceAsStream("/server.json")!!.reader(), Data::class.java))
    }
}
