/*
 * Drives the add-time sheet through the running app. The tests open it from the first session's
 * Add time button, step the classic and v3 pickers, confirm to reach the payment in
 * ControllerActivity, and recover from an expired quote. Expectations rest on the shared server
 * data: session 1 in zone 1, zone 101 Main Street, space A12, and a rate whose increments and
 * shortcuts give the amounts checked. The sheet is found by fragment tag on every access, so a
 * null result means it is closed.
 */
package addtime

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.AppTest
import com.passportparking.mobile.epark.R
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.Controller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class AddTimeTest : AppTest() {
    /**
     * Read anew on every access, since the fragment is added and removed as the tests run.
     */
    private val sheet get() = pager.get().supportFragmentManager.findFragmentByTag("ADD_TIME_FRAGMENT")?.view

    /** Opens the sheet from the first active session's add-time button. */
    private fun openSheet(start: Boolean = true): View? {
        // Passing false reuses an app already started, as the closing cases do after each server
        // change.
        if (start) startApp()
        click("Add time")
        return sheet
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text?.toString()

    private fun confirm(sheet: View) {
        sheet.findViewById<Button>(R.id.buttonConfirm).performClick()
        idle()
    }

    @Test
    fun sheetClosesWhenTheSessionCannotBeExtended() {
        startApp()
        // Each case makes the session's zone closed, gone, or without extensions, and the sheet
        // must then stay shut with a toast. The changes accumulate: later cases run with the
        // earlier ones still applied.
        val closings = listOf(
            { editZone(1) { it.copy(isOpen = false) } },
            { server.zones.remove(1L) },
            { editZone(1) { it.copy(settings = it.settings.copy(extensionsEnabled = false)) } },
        )
        closings.forEachIndexed { i, close ->
            close()
            // Reset so the assertion reads this case's toast, not an earlier one.
            ShadowToast.reset()
            assertNull(openSheet(false))
            assertEquals("case $i", "This session cannot be extended.", toast())
        }
    }

    @Test
    fun classicPickerStepsThroughTheRateAndItsShortcuts() {
        // Starts at 30 min for $1.50; one plus gives 1 h for $2.50, with the end an hour past the
        // session's end. Two more presses reach the maximum toast. Then the 2 h shortcut marks its
        // pill and moves the picker label to 2 h at $4.50.
        val sheet = openSheet()!!
        assertEquals("30 min", sheet.text(R.id.durationTextFor))
        assertEquals("Extend for $1.50", sheet.text(R.id.buttonConfirm))
        click("+", sheet)
        assertEquals("1 h", sheet.text(R.id.durationTextFor))
        assertEquals("Extend for $2.50", sheet.text(R.id.buttonConfirm))
        // The until line is in the zone's timezone, so the expectation converts the same way
        // formatRange does.
        val end = server.sessions[1]!!.endTime.plusMinutes(60).atZoneSameInstant(ZoneId.of("America/New_York"))
        assertEquals("Until " + end.format(DateTimeFormatter.ofPattern("EEE h:mm a")), sheet.text(R.id.durationTextUntil))
        click("+", sheet)
        click("+", sheet)
        assertEquals("You have reached the maximum duration for this zone.", toast())
        click("−", sheet)
        click("2 h", sheet.findViewById(R.id.shortcutPicker))
        assertEquals("2 h", sheet.text(R.id.durationTextFor))
        assertEquals("Extend for $4.50", sheet.text(R.id.buttonConfirm))
        assertTrue(find("2 h", sheet.findViewById(R.id.shortcutPicker)).isSelected)
        // find throws if no shown view has this text, so this line asserts that the picker label
        // shows both duration and fee.
        find("2 h\n$4.50", sheet.findViewById(R.id.ratePickerContainer))
    }

    @Test
    fun shortcutsOnlyRateHidesThePickerAndTakesTheFirstShortcut() {
        // Emptying the increments makes the rate shortcuts-only; the confirm button then shows the
        // first shortcut's fee.
        server.zones[1] = server.zones[1]!!.copy(increments = emptyList())
        val sheet = openSheet()!!
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ratePickerContainer).visibility)
        assertEquals("Extend for $2.50", sheet.text(R.id.buttonConfirm))
    }

    @Test
    fun v3PickerSetsDurationAndFeeFromTheRate() {
        // The preference switches the sheet to the v3 picker, whose duration choices sit in
        // durationSelectionContainer.
        graph.userPreferences.isAppUsingV3RatePicker = true
        val sheet = openSheet()!!
        click("2 h", sheet.findViewById(R.id.durationSelectionContainer))
        assertEquals("2 h", sheet.text(R.id.durationTextFor))
        assertEquals("Extend for $4.50", sheet.text(R.id.buttonConfirm))
    }

    @Test
    fun confirmQuotesThenStartsThePaymentOrShowsTheQuoteError() {
        val sheet = openSheet()!!
        sheet.findViewById<Button>(R.id.buttonConfirm).performClick()
        // Checked before idle delivers the quote result, so the request still counts as pending.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.progressBar).visibility)
        idle()
        val intent = nextStarted()
        assertEquals(Controller.ADD_TIME_CONTROLLER, intent.getSerializableExtra("CONTROLLER_KEY"))
        val bundle = intent.getBundleExtra("ADD_TIME_BUNDLE_KEY")!!
        // The bundle must carry the session, zone number and name, space and the wallet flag that
        // ControllerActivity reads.
        assertEquals(listOf(1L, "101", "Main Street", "A12", true), listOf(bundle.getLong("SESSION_ID"),
            bundle.getString("ZONE_NUMBER"), bundle.getString("ZONE_NAME"), bundle.getString("SPACE_OR_LPN"), bundle.getBoolean("IS_WALLET_ONLY")))

        editZone(1) { it.copy(isOpen = false) }
        // Sleeps longer than the 500 ms window of throttleClicks before clicking confirm again.
        Thread.sleep(600)
        confirm(sheet)
        assertEquals("The zone is closed.", toast())
        // After the quote error the confirm button shows again.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.buttonConfirm).visibility)
    }

    @Test
    fun cancelClosesTheSheet() {
        click("Cancel", openSheet()!!)
        assertNull(sheet)
    }

    @Test
    fun paidExtensionClosesTheSheetAndTheNewEndShows() {
        // Confirm, pay in ControllerActivity, then come back: the sheet is gone and the session
        // row lists the zone, the space and the new time left.
        confirm(openSheet()!!)
        pay()
        assertNull(sheet)
        assertEquals(listOf("101 · Main Street", "A12", "1 h 9 min left"), texts().subList(2, 5))
    }

    @Test
    fun expiredQuoteRestoresTheLastRequestAndReloadsTheRate() {
        // A lifetime of 0 makes the quote expired when paid, so ControllerActivity finishes and
        // QUOTE_EXPIRED reaches the sheet. The sheet must then come back to the 1 h choice made
        // before confirming.
        server.quoteLifetimeSeconds = 0
        click("+", openSheet()!!)
        confirm(sheet!!)
        pay()
        assertEquals("1 h", sheet!!.text(R.id.durationTextFor))
        assertEquals("Extend for $2.50", sheet!!.text(R.id.buttonConfirm))
    }
}
