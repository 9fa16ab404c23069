/*
 * Launches the activity the manifest declares as launcher, using the server's start data. It
 * checks every visible text and the toolbar title, then renders the screen into a PNG. The test
 * relies on AppTest for the context, the pager field, idle() and texts().
 */
package app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.epark.R
import io.parking.core.ui.scenes.pager.PagerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** The start: the manifest's launcher activity with the start data; prints the screen's texts, writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {
    @Test
    fun launcherShowsTheSessionsSortedByEndAndQuickPark() {
        // Queries activities for the MAIN/LAUNCHER intent, limited to this package; single() fails
        // the test if the manifest declares no launcher or more than one.
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
            .single().activityInfo.name
        // The cast is unchecked, so a launcher that is not a PagerActivity is not caught on this
        // line.
        @Suppress("UNCHECKED_CAST")
        pager = Robolectric.buildActivity(Class.forName(launcher) as Class<PagerActivity>).setup()
        idle()
        println(texts().joinToString("\n"))
        // The active cards come in end order, 39 min left before 46 h 59 min, because the server
        // sorts sessions by endTime. Quick Park repeats past sessions with their booked duration.
        assertEquals(listOf("Menu", "Active Sessions", "101 · Main Street", "A12", "39 min left", "Add time",
            "202 · Harbour Lot", "ABC123", "46 h 59 min left", "Add time", "Quick Park", "101 · Main Street", "B7", "2 h",
            "Park again", "202 · Harbour Lot", "XYZ789", "1 h", "Park again", "Start parking"), texts())
        assertEquals("ePark", screen.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title)
        // With GraphicsMode NATIVE, draw() produces real pixels. The target/ path is relative to
        // the directory the test runs in.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
