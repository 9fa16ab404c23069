/*
 * Holds the picker's own rate model and a minus, label and plus stepper over it. setRateState must
 * come first: until a state exists, steps and shortcut selection do nothing. index is the shown
 * increment. select shows it and reports onIncrementChanged, while show only updates the label,
 * which is how selectShortcut moves without a change event. Stepping past either end does not
 * move, and reports the current increment as the min or max instead.
 */
package mf

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import common.CurrencyFormatter
import re.formatDuration

data class Increment(val duration: Long, val fee: Float)

data class PickerRate(val increments: List<Increment>, val shortcuts: List<Shortcut>, val currency: String) {
    data class Shortcut(val label: String, val duration: Long, val fee: Float)
}

data class RateState(val rate: PickerRate, val selected: Increment?)

enum class LogLevel { NONE, VERBOSE }

/** Minus and plus step through the rate's increments; the middle shows the duration and its fee. */
class RatePicker(context: Context) : LinearLayout(context) {
    interface Listener {
        fun onDecrementsExhausted()
        fun onHitMax(increment: Increment)
        fun onHitShortcut(shortcut: PickerRate.Shortcut)
        fun onHitMin(increment: Increment)
        fun onIncrementChanged(increment: Increment)
    }

    private var listener: Listener? = null
    private var logLevel = LogLevel.NONE
    private var state: RateState? = null
    private var index = 0
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(Button(context).apply { text = "−"; setOnClickListener { step(-1) } })
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply { text = "+"; setOnClickListener { step(1) } })
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setRateState(rateState: RateState) {
        state = rateState
        // The match uses data-class equality of duration and fee; a null or unlisted selection
        // gives -1, which becomes 0, so the first increment shows.
        index = rateState.rate.increments.indexOf(rateState.selected).coerceAtLeast(0)
        select(index)
    }

    fun selectShortcut(shortcut: PickerRate.Shortcut) {
        val increments = state?.rate?.increments ?: return
        // A shortcut with no increment of the same duration leaves the label as it is, but
        // onHitShortcut still fires.
        increments.indexOfFirst { it.duration == shortcut.duration }.takeIf { it >= 0 }?.let(::show)
        listener?.onHitShortcut(shortcut)
    }

    private fun step(by: Int) {
        val increments = state?.rate?.increments ?: return
        // Example with three increments at index 2: plus gives 3, which equals size, so onHitMax
        // reports increments[2] and index stays. Minus from index 1 gives 0, which selects the
        // first increment and then reports onDecrementsExhausted.
        val next = index + by
        when {
            next < 0 -> listener?.onHitMin(increments[index])
            next >= increments.size -> listener?.onHitMax(increments[index])
            else -> {
                select(next)
                if (next == 0) listener?.onDecrementsExhausted()
            }
        }
    }

    private fun select(position: Int) {
        // An out-of-range position, including any position on an empty list, returns without
        // changes.
        val increment = state?.rate?.increments?.getOrNull(position) ?: return
        show(position)
        listener?.onIncrementChanged(increment)
    }

    private fun show(position: Int) {
        val rate = state?.rate ?: return
        index = position
        val increment = rate.increments[position]
        label.text = "${formatDuration(increment.duration, context, false)}\n" +
            CurrencyFormatter.format(increment.fee, rate.currency, context)
        // Logging happens only at VERBOSE; the default level is NONE.
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePicker", "selected $increment")
    }
}
