/*
 * A text with a severity, and a builder that shows it. show always uses a long Toast, whatever the
 * type, and does nothing if no message was set.
 */
package xe

import android.app.Activity
import android.widget.Toast

data class Message(val text: String, val type: Type) {
    enum class Type { INFO, WARNING, ERROR }

    companion object {
        fun info(text: String) = Message(text, Type.INFO)
        fun warning(text: String) = Message(text, Type.WARNING)
        fun error(text: String) = Message(text, Type.ERROR)
    }
}

/** Shows a message to the user. */
class MessageBuilder(private val activity: Activity) {
    private var message: Message? = null

    fun setMessage(message: Message) = apply { this.message = message }

    fun show() {
        message?.let { Toast.makeText(activity, it.text, Toast.LENGTH_LONG).show() }
    }
}
