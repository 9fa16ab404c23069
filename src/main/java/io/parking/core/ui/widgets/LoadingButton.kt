/*
 * Stacks a real Button and a ProgressBar in one FrameLayout. The XML text attribute is copied onto
 * the inner button, and callers reach the button directly to set click listeners, as
 * ControllerActivity does.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A button that shows a spinner in place of its text while [isLoading]. */
class LoadingButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val button: Button? = Button(context).apply {
        // Only android:text is read, and the typed array is recycled right after reading.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).also { text = it.getText(0) }.recycle()
    }
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }

    var isLoading: Boolean = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the frame
            // keeps its size while the spinner shows.
            button?.visibility = if (value) View.INVISIBLE else View.VISIBLE
            spinner.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
