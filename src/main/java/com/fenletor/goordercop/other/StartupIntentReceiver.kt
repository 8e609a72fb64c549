/*
 * Relaunches the app when a broadcast arrives, the auto-start preference is on and no task of this
 * package is running; a positive delay hands the restart to RestartWorker, while zero or less
 * opens the launch activity at once.
 */
package com.fenletor.goordercop.other

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenletor.goordercop.GoOrderCOP
import com.fenletor.goordercop.R
import com.fenletor.goordercop.worker.RestartWorker

class StartupIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val autoStartUp = GoOrderCOP.getPreferenceAsBoolean(R.string.pref_autoStartUp_key, true)
        // The delay is stored as a string, default "15", and parsed here; a non-numeric value
        // makes toLong throw.
        val delayTime = GoOrderCOP.getPreferenceAsString(R.string.pref_delayOnStartUpTime_key, "15").toLong()

        if (autoStartUp && !isPackageRunning(context)) {
            if (delayTime > 0) {
                RestartWorker.start(context, delayTime)
            } else {
                val launchIntent =
                    GoOrderCOP.appContext.packageManager.getLaunchIntentForPackage(GoOrderCOP.appContext.packageName)
                context.startActivity(launchIntent)
            }
        }
    }

    private fun isPackageRunning(context: Context): Boolean {
        val packageName = context.applicationContext.packageName
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isRunning = false
        // Reports true if any listed task's top activity belongs to this package.
        for (task in manager.getRunningTasks(Int.MAX_VALUE)) {
            if (packageName == task.topActivity!!.packageName) {
                isRunning = true
            }
        }
        return isRunning
    }
}
