/*
 * ShortcutPicker implements this; its listeners hear of a picked item or a cleared selection.
 */
package ze

/** A view that offers a choice among items of type [T]. */
interface Picker<T> {
    fun setListener(listener: Listener<T>?)

    interface Listener<T> {
        fun onIncrementChanged(item: T)
        fun onSelectionCleared()
    }
}
