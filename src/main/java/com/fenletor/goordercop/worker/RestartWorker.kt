/*
 * Relaunches the app after a delay by using WorkManager. start enqueues a one-shot request, and
 * doWork then opens the package's launch intent and reports success.
 */
package com.fenletor.goordercop.worker

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenletor.goordercop.GoOrderCOP
import java.util.concurrent.TimeUnit

class RestartWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        /**
         * The delay is in seconds, so 30 means doWork runs no sooner than 30 s after enqueueing.
         */
        fun start(context: Context, delayOnStartUpTime:Long) {
            val request = OneTimeWorkRequest.Builder(RestartWorker::class.java)
                .setInitialDelay(delayOnStartUpTime, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }

    override fun doWork(): Result {
        applicationContext.startActivity(GoOrderCOP.appContext.packageManager.getLaunchIntentForPackage(GoOrderCOP.appContext.packageName))
        return Result.success()
    }
}
