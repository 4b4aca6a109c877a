/*
 * Deletes the given files, copies each named zip from the app's assets into the cache directory,
 * then asks the activity to extract them. Each failure shows a restart dialog on the UI thread. A
 * failed copy does not stop the remaining copies or the extraction.
 */
package lucky.master.craft.minicraft.dtoo.crafty

import java.io.File
import java.io.IOException
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.copyInputStreamToFile
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.showRestartDialog

internal class CopyZipsCoroutine(
    private val filesList: List<File>,
    private val zips: List<String>,
    private val activity: ExtractActivity,
) {
    suspend operator fun invoke() {

        // Deletion happens first, so the listed files are removed even if every copy later fails.
        filesList.forEach(File::deleteRecursively)

        zips.forEach { zip ->
            try {
                activity.assets.open("data${activity.sep}$zip").use {
                    File(activity.cacheDir, zip).copyInputStreamToFile(it)
                }
            } catch (e: IOException) {
                // ENOSPC means the device ran out of storage
                activity.runOnUiThread { showRestartDialog(activity, !e.message!!.contains("ENOSPC")) }
            }
        }

        try {
            // Runs after all copy attempts, failed ones included. Any exception here shows the
            // dialog with its default argument.
            activity.extractZips(zips)
        } catch (e: Exception) {
            activity.runOnUiThread { showRestartDialog(activity) }
        }
    }
}
