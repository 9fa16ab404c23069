/*
 * Maps a Rate into a PickerRate and builds a vertical list of buttons, one per increment and then
 * one per shortcut, each setting selectedIncrement to its minutes. newInstance flattens the
 * shortcuts into a label list and a duration list in the same order, so onCreateView can pair them
 * by index. Everything the view needs comes from arguments, so a recreated fragment rebuilds the
 * same list.
 */
package be

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.rate.Rate
import mf.Increment
import mf.PickerRate
import re.formatDuration

fun Rate.toPickerRate() = PickerRate(
    increments!!.rates.map { Increment(it.increment, it.fees.parkingFee) },
    shortcuts.orEmpty().map { it.toPickerShortcut() },
    currency!!,
)

fun Rate.Shortcut.toPickerShortcut() = PickerRate.Shortcut(label, duration, fee)

/** The v3 duration picker: one choice per increment of the rate, then one per shortcut. */
class PickerFragment : Fragment() {
    private val selected = MutableLiveData<Long>()
    val selectedIncrement: LiveData<Long> = selected

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        args.getLongArray(INCREMENTS)?.forEach { increment ->
            list.addView(choice(formatDuration(increment, inflater.context, false), increment))
        }
        val durations = args.getLongArray(SHORTCUT_DURATIONS) ?: LongArray(0)
        // Each label takes the duration at the same index, which works because newInstance builds
        // both lists from the same shortcuts.
        args.getStringArrayList(SHORTCUT_LABELS)?.forEachIndexed { i, label -> list.addView(choice(label, durations[i])) }
        return list
    }

    private fun choice(label: String, increment: Long) = Button(context).apply {
        text = label
        // Each click sets the value, so choosing the same button again notifies observers again.
        setOnClickListener { selected.value = increment }
    }

    companion object {
        private const val INCREMENTS = "INCREMENTS"
        private const val SHORTCUT_LABELS = "SHORTCUT_LABELS"
        private const val SHORTCUT_DURATIONS = "SHORTCUT_DURATIONS"

        /** Commercial zones name their shortcuts by name, the others by label. */
        fun newInstance(increments: LongArray, shortcuts: ArrayList<Rate.Shortcut>?, isCommercial: Boolean) =
            PickerFragment().apply {
                arguments = bundleOf(
                    INCREMENTS to increments,
                    SHORTCUT_LABELS to ArrayList(shortcuts.orEmpty().map { if (isCommercial) it.name else it.label }),
                    SHORTCUT_DURATIONS to shortcuts.orEmpty().map { it.duration }.toLongArray(),
                )
            }
    }
}
