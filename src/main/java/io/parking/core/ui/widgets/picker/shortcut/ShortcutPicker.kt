/*
 * Builds one Button per shortcut and keeps the selection only in each pill's isSelected state and
 * colour, with a pill's child index equal to its shortcut's index. A tap marks the pill and tells
 * the listener, and setDuration lets outside code mark the pill whose duration matches.
 * setShortcuts always starts with nothing selected, and a null list gives an empty row.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.passportparking.mobile.epark.R
import io.parking.core.data.rate.Rate
import ze.Picker

/** A row of shortcut pills; the selected pill is drawn in the accent colour. */
class ShortcutPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), Picker<Rate.Shortcut> {
    private var listener: Picker.Listener<Rate.Shortcut>? = null
    private var shortcuts: List<Rate.Shortcut> = emptyList()

    override fun setListener(listener: Picker.Listener<Rate.Shortcut>?) {
        this.listener = listener
    }

    /** Commercial zones name their shortcuts by name, the others by label. */
    fun setShortcuts(list: List<Rate.Shortcut>?, isCommercial: Boolean) {
        shortcuts = list.orEmpty()
        removeAllViews()
        shortcuts.forEachIndexed { index, shortcut ->
            addView(Button(context).apply {
                text = if (isCommercial) shortcut.name else shortcut.label
                setOnClickListener {
                    select(index)
                    listener?.onIncrementChanged(shortcut)
                }
            })
        }
        // -1 matches no index, so every pill gets the plain colour.
        mark(-1)
    }

    /**
     * Marks only; unlike a tap, it does not notify the listener.
     */
    fun select(index: Int) = mark(index)

    /** Marks the shortcut of that duration, or clears the selection when none has it. */
    fun setDuration(minutes: Long) {
        // Example: with shortcuts of 60 and 120 minutes, 90 gives -1, so no pill is marked and
        // onSelectionCleared fires; 120 marks the second pill without calling onIncrementChanged.
        val index = shortcuts.indexOfFirst { it.duration == minutes }
        mark(index)
        if (index < 0) listener?.onSelectionCleared()
    }

    private fun mark(selected: Int) {
        // Child indexes match shortcut indexes because setShortcuts removes all views before
        // adding one per shortcut.
        children.forEachIndexed { i, pill ->
            pill.isSelected = i == selected
            pill.setBackgroundColor(ContextCompat.getColor(context, if (i == selected) R.color.colorAccent else R.color.pill))
        }
    }
}
