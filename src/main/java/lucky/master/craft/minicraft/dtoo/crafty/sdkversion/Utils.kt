package lucky.master.craft.minicraft.dtoo.crafty.sdkversion

import android.app.Activity
import android.app.AlertDialog
import java.io.File
import java.io.InputStream
import lucky.master.craft.minicraft.dtoo.crafty.R

/** Writes [inputStream] into this file, creating its parent folders. */
fun File.copyInputStreamToFile(inputStream: InputStream) {
    parentFile?.mkdirs()
    outputStream().use { inputStream.copyTo(it) }
}

/**
 * Tells the user that the data could not be prepared. With [restart] its button runs the screen
 * afresh; without it (storage is full) the button closes the screen.
 */
fun showRestartDialog(activity: Activity, restart: Boolean = true) {
    AlertDialog.Builder(activity)
        .setMessage(if (restart) R.string.restart_message else R.string.storage_full_message)
        .setPositiveButton(if (restart) R.string.restart else R.string.close) { _, _ ->
            if (restart) activity.recreate() else activity.finish()
        }
        .show()
}
