/*
 * Shows a horizontal progress bar as the whole screen, gathers the names in the "data" asset
 * folder and the entries already in filesDir, and passes both, with the activity, to
 * CopyZipsCoroutine on an IO coroutine. extractZips can be called from any thread because it moves
 * its work onto the UI thread. There it observes the unzip work: running progress fills the bar,
 * success returns RESULT_OK and finishes, and failure shows the restart dialog.
 */
package lucky.master.craft.minicraft.dtoo.crafty

import android.app.Activity
import android.os.Bundle
import android.widget.ProgressBar
import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.showRestartDialog
import lucky.master.craft.minicraft.dtoo.crafty.update.UnzipViewModel
import lucky.master.craft.minicraft.dtoo.crafty.update.UpdateWorker

class ExtractActivity : Activity() {
    val sep = "/"
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        setContentView(progressBar)
        // orEmpty turns a null listing into an empty list, so the coroutine always receives lists.
        val zips = assets.list("data").orEmpty().toList()
        val filesList = filesDir.listFiles().orEmpty().toList()
        CoroutineScope(Dispatchers.IO).launch { CopyZipsCoroutine(filesList, zips, this@ExtractActivity)() }
    }

    fun extractZips(zips: List<String>) {
        val viewModel = UnzipViewModel(application, zips.toTypedArray())
        runOnUiThread {
            // observeForever must be registered on the main thread, which is why this runs inside
            // runOnUiThread.
            viewModel.unzippingWorkObserver.observeForever { info ->
                when (info?.state) {
                    // A progress update without the PROGRESS key sets the bar to 0.
                    WorkInfo.State.RUNNING -> progressBar.progress = info.progress.getInt(UpdateWorker.PROGRESS, 0)
                    WorkInfo.State.SUCCEEDED -> { setResult(RESULT_OK); finish() }
                    // Output data without a "restart" key counts as true and offers a restart.
                    // False shows the storage-full message with a close button.
                    WorkInfo.State.FAILED -> showRestartDialog(this, info.outputData.getBoolean("restart", true))
                    else -> {}
                }
            }
            viewModel.startOneTimeWorkRequest()
        }
    }
}
