package app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import io.parking.core.ui.scenes.pager.PagerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The start: the manifest's launcher activity with the start data; prints the screen's texts, writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {
    @Test
    fun launcherShowsTheActiveSessions() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
            .single().activityInfo.name
        assertEquals(PagerActivity::class.java.name, launcher)
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<PagerActivity>).setup().get()
        idle()
        val decor = activity.window.decorView
        val shown = texts(decor)
        println(shown.joinToString("\n"))
        assertTrue(shown.containsAll(listOf("Active Sessions", "101 · Main Street", "A12", "202 · Harbour Lot", "ABC123", "Quick Park", "B7")))
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
