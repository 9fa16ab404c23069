/*
 * Renders SessionModel rows in a RecyclerView; each row inflates item_session_row and fills its
 * card container according to the model's type. Type 2 rows show one card per still-active session
 * and subscribe to the model's clockSubject to refresh the time left. Type 3 rows show quick-park
 * cards with the length of the past session. Clicks and expirations are pushed as Events into the
 * model's clicksFromCarousels subject. A Row's clock subscription is disposed on rebind and on
 * recycle, so a reused row stops updating its old cards.
 */
package app.activesession

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activesession.ActiveSessionFragment.Event
import app.activesession.ActiveSessionFragment.SessionModel
import com.passportparking.mobile.epark.R
import io.parking.core.data.session.Session
import io.reactivex.disposables.Disposable
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import re.formatDuration
import util.Clock

/** The rows of the sessions screen: 1 empty, 2 active sessions, 3 quick park, 4 progress. */
class SessionAdapter : RecyclerView.Adapter<SessionAdapter.Row>() {
    private var items: List<SessionModel> = emptyList()

    fun setItems(list: List<SessionModel>) {
        items = list
        // Every change refreshes all rows; there is no diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * A model without a type is treated as type 1.
     */
    override fun getItemViewType(position: Int) = items[position].type ?: 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_session_row, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) = holder.bind(items[position])

    override fun onViewRecycled(holder: Row) {
        // Stops the tick of a row that leaves the screen; otherwise it would keep writing into
        // views that may be bound to other data.
        holder.clock?.dispose()
    }

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.rowTitle)
        private val cards = view.findViewById<LinearLayout>(R.id.rowCards)
        var clock: Disposable? = null

        fun bind(model: SessionModel) {
            // A reused holder may still carry the subscription from its previous model.
            clock?.dispose()
            title.text = model.text
            title.visibility = if (model.text == null) View.GONE else View.VISIBLE
            itemView.findViewById<View>(R.id.rowProgress).visibility = if (model.type == 4) View.VISIBLE else View.GONE
            // Cards are rebuilt on every bind, and types 1 and 4 leave the container empty.
            cards.removeAllViews()
            when (model.type) {
                // Sessions that have already ended by bind time get no card.
                2 -> bindActive(model, model.sessions.orEmpty().filter { it.endTime.isAfter(Clock.now()) })
                3 -> model.sessions.orEmpty().forEach { session ->
                    card(session, R.string.park_again) { model.clicksFromCarousels.onNext(Event(Event.EventType.QUICK_PARK, session)) }
                        .findViewById<TextView>(R.id.cardTime).text = formatDuration(minutes(session.startTime, session.endTime), itemView.context, false)
                }
            }
        }

        /** One card a session with its time left; the tick that passes a session's end reports it. */
        private fun bindActive(model: SessionModel, sessions: List<Session>) {
            val times = sessions.map { session ->
                card(session, R.string.add_time) { model.clicksFromCarousels.onNext(Event(Event.EventType.ADD_TIME, session.id)) }.apply {
                    setOnClickListener { model.clicksFromCarousels.onNext(Event(Event.EventType.SESSION_DETAIL_REQ, session.id)) }
                }.findViewById<TextView>(R.id.cardTime)
            }
            // times lines up with sessions by index, because both come from the same list in the
            // same order.
            val showTimes = { now: OffsetDateTime ->
                sessions.forEachIndexed { i, session ->
                    times[i].text = itemView.context.getString(R.string.time_left,
                        formatDuration(minutes(now, session.endTime).coerceAtLeast(0), itemView.context, false))
                }
            }
            showTimes(Clock.now())
            clock = model.clockSubject.subscribe { now ->
                showTimes(now)
                // The first session whose end has been reached ends the subscription, so a row
                // reports at most one SESSION_EXPIRED per bind.
                sessions.firstOrNull { !it.endTime.isAfter(now) }?.let {
                    clock?.dispose()
                    model.clicksFromCarousels.onNext(Event(Event.EventType.SESSION_EXPIRED, it))
                }
            }
        }

        private fun card(session: Session, action: Int, onAction: () -> Unit): View =
            LayoutInflater.from(itemView.context).inflate(R.layout.item_session_card, cards, false).apply {
                findViewById<TextView>(R.id.cardZone).text = "${session.zone.number} · ${session.zone.name}"
                findViewById<TextView>(R.id.cardLocation).text = session.space?.number ?: session.vehicle?.licensePlateNumber
                findViewById<Button>(R.id.cardAction).apply {
                    setText(action)
                    setOnClickListener { onAction() }
                }
                // The card adds itself to the row, so callers only keep the returned view.
                cards.addView(this)
            }

        /**
         * Truncates toward zero, dropping leftover seconds.
         */
        private fun minutes(from: OffsetDateTime, to: OffsetDateTime) = Duration.between(from, to).toMinutes()
    }
}
