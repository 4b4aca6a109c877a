/*
 * Runs UpdateWorker once with the zip paths as input and exposes its progress as LiveData. Both
 * the observer and enqueueing read one lazily built request, so they share its id whichever is
 * touched first.
 */
package lucky.master.craft.minicraft.dtoo.crafty.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

class UnzipViewModel(application: Application, private val zips: Array<String>) :
    AndroidViewModel(application) {
    private val mWorkManager by lazy { WorkManager.getInstance(application) }
    val unzippingWorkObserver: LiveData<WorkInfo> by lazy {
        // Touching this property first builds the request, which keeps the observed id tied to the
        // enqueued work.
        mWorkManager.getWorkInfoByIdLiveData(unzippingWorkReq.id)
    }

    private val unzippingWorkReq by lazy {
        OneTimeWorkRequest.Builder(UpdateWorker::class.java).setInputData(
            workDataOf(
                UpdateWorker.EXTRA_KEY_IN_FILE to zips
            )
        ).build()
    }

    /**
     * Call this to actually start the worker.
     */
    fun startOneTimeWorkRequest() {
        mWorkManager.enqueue(unzippingWorkReq)
    }
}
