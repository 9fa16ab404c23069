package app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import android.view.ViewGroup
import ic.Injector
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

/** Runs the app as Android starts it, with the stand-in server's calls done in place. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val graph get() = Injector.graph(RuntimeEnvironment.getApplication())

    @Before
    fun serverCallsInPlace() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun startApp(): ActivityController<PagerActivity> =
        Robolectric.buildActivity(PagerActivity::class.java).setup().also { idle() }

    /** The texts of the shown views under [view], in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }
}
