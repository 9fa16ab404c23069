/*
 * Turns off the list's nested scrolling at construction, so it neither hands scroll deltas to nor
 * claims them from its enclosing container.
 */
package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView inside a scrolling parent: the parent does the scrolling. */
class CarouselViewInScroll(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        isNestedScrollingEnabled = false
    }
}
