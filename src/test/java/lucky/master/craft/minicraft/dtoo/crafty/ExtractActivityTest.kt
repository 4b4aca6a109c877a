package lucky.master.craft.minicraft.dtoo.crafty

import android.app.Activity
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtractActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    @Test
    fun startUnpacksSampleDataAndFinishes() {
        val stale = File(app.filesDir, "stale.txt").apply { writeText("old") }
        val activity = Robolectric.buildActivity(ExtractActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        assertTrue(File(app.filesDir, "sample/level.txt").isFile)
        assertFalse(stale.exists())
        assertFalse(File(app.cacheDir, "sample.zip").exists())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
