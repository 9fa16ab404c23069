/*
 * Drives the pager's active-sessions page against the in-memory server: the progress row, the
 * empty row, cards ticking down, quick park, start parking and the screens that taps open. Each
 * test edits server state before startApp, so the first load already sees the change. It then
 * reads the result through texts(), toasts and the intent the activity started next. Where a test
 * must control when server calls or clock ticks run, it swaps an RxJava scheduler for a
 * TestScheduler.
 */
package app.activesession

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.core.view.children
import app.AppTest
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.epark.R
import common.SessionStatusKeys
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.Controller
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.threeten.bp.OffsetDateTime

class ActiveSessionTest : AppTest() {
    /**
     * Assumes the sessions fragment is the first one in the pager's fragment manager; the cast
     * fails otherwise.
     */
    private val fragment get() = pager.get().supportFragmentManager.fragments.first() as ActiveSessionFragment
    private val startButton get() = screen.findViewById<LoadingButton>(R.id.startParkingButton)

    /**
     * Gives null when the intent carries no controller extra, as in the start-parking test's last
     * check.
     */
    private fun controllerOf(intent: Intent) = intent.getSerializableExtra("CONTROLLER_KEY")

    @Test
    fun progressThenEmptyRowWithTheDefaultZoneName() {
        // Routing the io scheduler to a TestScheduler holds every server call until
        // triggerActions. That is why the progress row can be seen before the first answer
        // arrives.
        val serverCalls = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { serverCalls }
        server.sessions.clear()
        startApp()
        assertEquals(listOf("Menu", "Start parking"), texts())
        assertTrue(screen.findViewById<View>(R.id.rowProgress).isShown)
        serverCalls.triggerActions()
        idle()
        assertEquals(listOf("No active session. Park with ePark in a few taps.", "Start parking"), texts().drop(1))
        // With a default zone id set, resume() reloads, and the empty row names that zone. In the
        // start data, id 2 is Harbour Lot.
        SessionStatusKeys.setDefaultZoneId(2)
        fragment.viewModel.resume()
        serverCalls.triggerActions()
        idle()
        assertEquals("Harbour Lot", texts()[1])
    }

    @Test
    fun configuredQuickParkZonesTakeThePlaceOfTheOthers() {
        // Only zone 2 is a quick-park zone, so the Main Street session with space B7 drops out of
        // Quick Park.
        server.sessionState = server.sessionState.copy(quickParkZoneIds = listOf(2))
        startApp()
        assertEquals(listOf("Quick Park", "202 · Harbour Lot", "XYZ789"), texts().dropWhile { it != "Quick Park" }.take(3))
        assertFalse(texts().contains("B7"))
    }

    @Test
    fun clockTicksTheTimeLeftAndAnEndedSessionLeavesTheList() {
        val ticks = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        val end = OffsetDateTime.now().plusSeconds(3)
        // A copy of session 1 ending three seconds from now adds a third card, hence three "Add
        // time" buttons.
        server.sessions[9] = server.sessions[1]!!.copy(id = 9, endTime = end)
        startApp()
        assertEquals(3, texts().count { it == "Add time" })
        // Advancing the TestScheduler does not move the wall clock. So the sleep first lets real
        // time pass the end by 50 ms, and only then does one tick make the list drop the ended
        // card.
        Thread.sleep(end.toInstant().toEpochMilli() - System.currentTimeMillis() + 50)
        ticks.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals(2, texts().count { it == "Add time" })
    }

    @Test
    fun toolbarOpensTheAccountAndFindParkingPages() {
        startApp()
        click("Menu")
        assertEquals(listOf("Account"), texts())
        // Back leaves the Account page and returns to the sessions list.
        pager.get().onBackPressed()
        idle()
        (find("A12").parent.parent as View).performClick()
        assertEquals(Controller.SESSION_DETAIL_CONTROLLER, controllerOf(nextStarted()))
        // Picks the toolbar's only ImageButton; single() fails if there is none or more than one.
        screen.findViewById<MaterialToolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        idle()
        assertEquals(listOf("Find parking"), texts())
    }

    @Test
    fun startParkingAsksThenStartsTheCreateSessionFlow() {
        // A createSessionPrompt makes Start parking show a confirm dialog, and the flow starts
        // only after its positive button.
        server.sessionState = server.sessionState.copy(options = server.sessionState.options.copy(createSessionPrompt = "Park now?"))
        startApp()
        click("Start parking")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val intent = nextStarted()
        assertEquals(Controller.CREATE_SESSION_CONTROLLER, controllerOf(intent))
        // The default passed is true, so this check also proves the extra is present and set to
        // false.
        assertFalse(intent.getBooleanExtra("IS_APP_USING_V3_RATEPICKER", true))
    }

    @Test
    fun startParkingWithOneZoneAsksForThatZone() {
        // With a single zone option, Start parking goes straight to creating a session in that
        // zone.
        server.sessionState = server.sessionState.copy(zoneOptions = server.sessionState.zoneOptions.take(1))
        startApp()
        click("Start parking")
        assertEquals(Controller.CREATE_SESSION_CONTROLLER, controllerOf(nextStarted()))
        // A closed zone only shows a toast.
        editZone(1) { it.copy(isOpen = false) }
        click("Start parking")
        assertEquals("This zone is closed right now.", toast())
        // Once the zone is removed, the zone load fails with 404. The button shows loading while
        // the call is pending, stops after idle, and no screen is started.
        server.zones.remove(1L)
        startButton.button!!.performClick()
        assertTrue(startButton.isLoading)
        idle()
        assertFalse(startButton.isLoading)
        assertEquals(null, nextStarted())
    }

    @Test
    fun tapOnACardShowsTheSessionDetail() {
        startApp()
        (find("A12").parent.parent as View).performClick()
        val intent = nextStarted()
        assertEquals(Controller.SESSION_DETAIL_CONTROLLER, controllerOf(intent))
        val detail = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get()
        idle()
        assertEquals(listOf("101 · Main Street", "A12"), texts(detail.window.decorView)[1].lines().take(2))
    }

    @Test
    fun quickParkQuotesThenConfirmsPaymentOrShowsTheError() {
        startApp()
        click("Park again")
        val intent = nextStarted()
        assertEquals(Controller.CONFIRM_PAYMENT_CONTROLLER, controllerOf(intent))
        val bundle = intent.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!
        assertEquals(listOf("101", "Main Street", "B7", "Space", false), listOf(bundle.getString("ZONE_NUMBER"),
            bundle.getString("ZONE_NAME"), bundle.getString("SPACE_OR_LPN"), bundle.getString("LOCATION_TYPE"), bundle.getBoolean("ZONE_SMS_ENABLED")))
        // 4.5 is the fee the server found for the tapped session's zone and duration.
        assertTrue(server.quote(bundle.getLong("QUOTE_ID")).blockingGet().total == 4.5f)

        editZone(1) { it.copy(isOpen = false) }
        click("Park again")
        assertEquals("The zone is closed.", toast())
        assertFalse(startButton.isLoading)

        // resume() reloads the session state, so the view model sees canQuickPark false before
        // parkAgain is called directly.
        server.sessionState = server.sessionState.copy(canQuickPark = false)
        fragment.viewModel.resume()
        idle()
        fragment.viewModel.parkAgain(server.sessions[3]!!)
        idle()
        assertEquals("Quick park is not available for your account.", toast())
    }

    @Test
    fun paidQuickParkShowsTheMessageThenSmsPreferencesOrAppReview() {
        startApp()
        // Scoping the click to the XYZ789 card picks that card's Park again button rather than the
        // first one on screen.
        click("Park again", find("XYZ789").parent as View)
        pay()
        // Paying charges the quote to the wallet, so $3.00 paid and $37.00 left means the wallet
        // started at $40.00.
        assertEquals("Session started: $3.00 paid, wallet balance $37.00", toast())
        click("Turn on")
        // The reminder is stored under the id of the session that the payment created.
        assertEquals(mapOf(graph.confirmPayment.smsSessionId to true), server.smsReminders)

        click("Park again")
        pay()
        click("Rate")
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
    }

    @Test
    fun sessionsThatCannotLoadShowTheError() {
        // Signed out, every server call fails with 401, so the sessions load errors.
        server.signedIn = false
        startApp()
        assertEquals("Your sessions could not be loaded.", toast())
    }
}
