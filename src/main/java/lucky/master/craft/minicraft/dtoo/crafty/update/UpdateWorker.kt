/*
 * Unpacks the zip archives named in the worker's input from the cache directory into the app's
 * files directory, running as a foreground job with a notification. doWork opens every archive
 * before extracting so that the total entry count is known, then extracts entry by entry and
 * publishes whole-number percent progress. On an IOException it returns failure data saying
 * whether a restart is worthwhile, and in every case it closes the archives and deletes their
 * cache copies.
 */
package lucky.master.craft.minicraft.dtoo.crafty.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import lucky.master.craft.minicraft.dtoo.crafty.R
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.SdkVersionChecker
import lucky.master.craft.minicraft.dtoo.crafty.sdkversion.copyInputStreamToFile

class UpdateWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
  companion object {
    const val NOTIFICATION_ID = 1
    const val CHANNEL_ID = "3D Master Craftsman channel"
    const val CHANNEL_NAME = "lucky.master.craft.minicraft.dtoo.crafty"
    const val CHANNEL_DESC = "Notifications from 3D Master Craftsman"
    const val PROGRESS = "progress"
    const val EXTRA_KEY_IN_FILE = "lucky.master.craft.minicraft.dtoo.crafty.file"
  }

  private fun createForegroundInfo(): ForegroundInfo {
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        .setContentTitle(appContext.getString(R.string.notification_title))
        .setContentText(appContext.getString(R.string.notification_description))
        .setSmallIcon(R.drawable.update)
        .build()
    // NotificationChannel exists only from API 26, so older devices skip this step; a null sound
    // makes the channel silent.
    if (SdkVersionChecker.isOreo()) {
      val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
      channel.description = CHANNEL_DESC
      channel.setSound(null, null)
      val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
    return ForegroundInfo(NOTIFICATION_ID, notification)
  }

  override suspend fun doWork(): Result {
    // The input must carry this string array; if it is missing, the non-null assertion throws
    // before any work starts.
    val inFileNames = inputData.getStringArray(EXTRA_KEY_IN_FILE)!!
    setForeground(createForegroundInfo())
    val zipFiles = ArrayList<ZipFile>(inFileNames.size)
    var lastProgress = 0
    try {
      // Every archive is opened up front, so one unreadable file fails the run before anything is
      // extracted.
      inFileNames.forEach { zipFiles.add(ZipFile(File(appContext.cacheDir, it))) }
      var total = 0
      // Directory entries count toward the total as well, because every entry advances done.
      zipFiles.forEach { total += it.size() }
      var done = 0
      for (zipFile in zipFiles) {
        zipFile.use {
          val entries = zipFile.entries()
          while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            zipFile.getInputStream(entry).use { input ->
              val file = File(appContext.filesDir, entry.name)
              if (entry.isDirectory) file.mkdirs()
              else file.copyInputStreamToFile(input)
              // Report only when the whole-number percentage grows
              val percent = ++done * 100 / total
              // With a total of 300 entries, the first two give 0 and are skipped, and the third
              // gives 1 and is reported.
              if (percent > lastProgress) {
                lastProgress = percent
                setProgress(Data.Builder().put(PROGRESS, percent).build())
              }
            }
          }
        }
      }
    } catch (e: IOException) {
      // A restart is only worth it when the failure was not a lack of storage space
      return Result.failure(Data.Builder().putBoolean("restart", !e.localizedMessage!!.contains("ENOSPC")).build())
    } finally {
      // This also closes archives that the use block never reached because an exception ended the
      // loop early.
      zipFiles.forEach { it.close() }
      for (inFileName in inFileNames) File(appContext.cacheDir, inFileName).delete()
    }
    return Result.success()
  }
}
