package lucky.master.craft.minicraft.dtoo.crafty

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import lucky.master.craft.minicraft.dtoo.crafty.update.UpdateWorker

@RunWith(RobolectricTestRunner::class)
class ExtractActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun forgetWorkManagerOfEarlierTest() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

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

    @Test
    fun progressReachesScreenUnderNotification() {
        val activity = Robolectric.buildActivity(ExtractActivity::class.java).create().get()
        // The worker blocks on this pipe, the last entry, after reporting its earlier progress
        val pipe = File(app.filesDir, "sample/level.txt").apply { parentFile!!.mkdirs() }
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        val bar = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ProgressBar
        waitFor { bar.progress > 0 }
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(UpdateWorker.CHANNEL_ID))
        pipe.readBytes()
    }
}
