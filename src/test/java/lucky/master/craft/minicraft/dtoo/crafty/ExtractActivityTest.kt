/*
 * Robolectric tests run ExtractActivity with the real WorkManager and the packaged sample data.
 * They cover a full successful run, progress reaching the bar while the worker is held, and the
 * failure dialogs with their restart and close buttons. Before each test, WorkManager's static
 * instances are cleared so it initializes again, on demand, for the current test application.
 * waitFor drives the main looper because the work observer and runOnUiThread blocks deliver there,
 * while copying and unzipping run on background threads.
 */
package lucky.master.craft.minicraft.dtoo.crafty

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.work.impl.WorkManagerImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.showRestartDialog
import lucky.master.craft.minicraft.dtoo.crafty.update.UpdateWorker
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
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

@RunWith(RobolectricTestRunner::class)
class ExtractActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun forgetWorkManagerOfEarlierTest() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        // Nulling both private static fields drops the instance left over from the previous test.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds, and idles the main looper on each
     * round so that posted updates reach the activity.
     */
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
        // This file is not from the assets, so its removal shows that a run clears what was
        // already in filesDir.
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
        // mkfifo makes the last entry's target a named pipe. Writing to it blocks until someone
        // reads, which holds the worker mid-run.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        val bar = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ProgressBar
        waitFor { bar.progress > 0 }
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(UpdateWorker.CHANNEL_ID))
        // Reading the pipe releases the blocked writer so the worker can end.
        pipe.readBytes()
    }

    @Test
    fun failedCopyAndUnpackOfferRestartThatRerunsTheScreen() {
        val controller = Robolectric.buildActivity(ExtractActivity::class.java).create()
        val first = controller.get()
        val zip = File(app.cacheDir, "corrupt.zip").apply { writeText("no zip") }
        // No such asset: the copy shows the dialog, then the corrupt cache copy fails to unpack
        runBlocking { CopyZipsCoroutine(emptyList(), listOf(zip.name), first)() }
        val copyDialog = getLatestAlertDialog()
        assertNotNull(copyDialog)
        waitFor { getLatestAlertDialog() !== copyDialog && shadowOf(first).resultCode == Activity.RESULT_OK }
        assertEquals(app.getString(R.string.restart_message), shadowOf(getLatestAlertDialog()).message)
        // The corrupt cache copy must be deleted after the failed unpack.
        assertFalse(zip.exists())
        // Deleting the output makes the later check prove that the recreated screen unpacked
        // again.
        File(app.filesDir, "sample").deleteRecursively()
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        // After recreate, the controller hands back the new instance, so the wait compares it with
        // the first.
        waitFor { controller.get() !== first && controller.get().isFinishing }
        assertTrue(File(app.filesDir, "sample/level.txt").isFile)

        // This activity is never created; the dialog alone is tested here, and its close button
        // must finish the activity.
        val other = Robolectric.buildActivity(ExtractActivity::class.java).get()
        showRestartDialog(other, restart = false)
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { other.isFinishing }
    }
}
