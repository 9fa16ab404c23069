/*
 * Base class for the app's fragments. It tracks a screen_view on every resume under getScreenName.
 * It keeps a CompositeDisposable that is cleared in onDestroy rather than onDestroyView, so
 * subscriptions added there outlive the view. It holds the toolbar only between configureToolbar
 * and onDestroyView, and it shows messages through MessageBuilder on the host activity.
 */
package base

import analytics.Analytics
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.epark.R
import io.reactivex.disposables.CompositeDisposable
import xe.Message
import xe.MessageBuilder

/** The app's fragments: analytics, disposables cleared with the fragment, toolbar and messages. */
abstract class BaseFragment : Fragment() {
    val analytics = Analytics
    val disposables = CompositeDisposable()
    var toolbar: MaterialToolbar? = null

    /**
     * Defaults to the class's simple name; subclasses override it to report another name.
     */
    open fun getScreenName(): String = javaClass.simpleName

    override fun onResume() {
        super.onResume()
        analytics.track("screen_view", bundleOf("screen_name" to getScreenName()))
    }

    override fun onDestroyView() {
        // Dropping the reference keeps a destroyed view's toolbar from being held.
        toolbar = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // clear, unlike dispose, leaves the container usable for later additions.
        disposables.clear()
        super.onDestroy()
    }

    fun configureToolbar(toolbar: MaterialToolbar, showBack: Boolean) {
        this.toolbar = toolbar
        if (showBack) toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        onToolbarCreated(toolbar)
    }

    open fun onToolbarCreated(toolbar: MaterialToolbar) {}

    fun showError(@StringRes message: Int) = showMessages(Message.error(getString(message)))

    fun showMessage(@StringRes message: Int, vararg args: Any) = showMessages(Message.info(getString(message, *args)))

    fun showMessages(vararg messages: Message) {
        // When the fragment is not attached, the messages are dropped without being shown.
        val activity = activity ?: return
        messages.forEach { MessageBuilder(activity).setMessage(it).show() }
    }

    fun showSessionsUnavailableError() = showError(R.string.error_sessions_unavailable)
}
