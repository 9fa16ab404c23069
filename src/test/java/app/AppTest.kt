/*
 * The base class for the app tests under Robolectric. It starts PagerActivity as Android would,
 * runs io-scheduled Rx work on the calling thread, and drives the main looper by hand through
 * idle. Helpers find and click views by their shown text, read the latest toast, edit server zones
 * and walk through a payment in ControllerActivity. Helpers that touch pager need startApp to have
 * run first.
 */
package app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.passportparking.mobile.epark.R
import ic.Injector
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.Assert.assertTrue
import io.parking.core.data.zone.Zone
import io.parking.core.ui.scenes.pager.PagerActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Runs the app as Android starts it, with the stand-in server's calls done in place. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context get() = RuntimeEnvironment.getApplication()
    val graph get() = Injector.graph(context)
    val server get() = graph.server
    lateinit var pager: ActivityController<PagerActivity>
    val screen: View get() = pager.get().window.decorView

    @Before
    fun serverCallsInPlace() {
        // Trampoline runs io work inline, so a server call ends before subscribe returns and only
        // posts to the main thread wait for idle.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /**
     * Undoes the scheduler override so it does not carry into other tests.
     */
    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /**
     * Runs everything queued on the main looper, including posted results and LiveData deliveries.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun startApp() {
        // setup runs create, start and resume and makes the window visible.
        pager = Robolectric.buildActivity(PagerActivity::class.java).setup()
        idle()
    }

    /** Pays the quote in the ControllerActivity that the app started, in front of the app, then returns. */
    fun pay() {
        // Stops the app as when another activity covers it, which makes its LiveData observers
        // inactive.
        pager.pause().stop()
        // nextStarted takes the intent the app started, so pay must follow the click that started
        // ControllerActivity.
        val controller = Robolectric.buildActivity(ControllerActivity::class.java, nextStarted()).setup().also { idle() }
        controller.get().findViewById<LoadingButton>(R.id.payButton).button!!.performClick()
        idle()
        // The payment must end the activity, which ControllerActivity does on success or
        // quote_expired.
        assertTrue(controller.get().isFinishing)
        // Returning makes observers active again, so the event set while the app was stopped is
        // delivered now.
        pager.start().resume()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun nextStarted() = shadowOf(pager.get()).nextStartedActivity

    fun editZone(id: Long, change: (Zone) -> Zone) {
        // Sessions carry their own copy of the Zone, so the change is applied both to the zone
        // table and to every session in that zone.
        server.zones[id]?.let { server.zones[id] = it.copy(zone = change(it.zone)) }
        server.sessions.replaceAll { _, s -> if (s.zone.id == id) s.copy(zone = change(s.zone)) else s }
    }

    /** The texts of the shown views under [view], in order. */
    fun texts(view: View = screen): List<String> = when {
        // Hidden subtrees add nothing and blank texts are dropped, so list positions count only
        // visible, non-blank texts.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    /** The first shown view under [root] with that text. */
    fun find(text: String, root: View = screen): View = views(root).first { it.isShown && (it as? TextView)?.text?.toString() == text }

    /**
     * Depth-first with the parent before its children, so find returns the first match in layout
     * order.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())

    fun click(text: String, root: View = screen) {
        // find throws NoSuchElementException when nothing shown matches.
        find(text, root).performClick()
        idle()
    }
}
