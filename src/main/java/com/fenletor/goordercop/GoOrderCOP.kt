/*
 * An Application subclass that, on start, publishes its context for static access and sends log
 * output both to logcat and to a disk writer on a background thread. It also puts itself in front
 * of the previous crash handler. The companion object reads the package's requested permissions,
 * checks their runtime grant state, and reads shared preferences using string-resource keys. Every
 * companion member goes through appContext, so none of them may be used before onCreate has
 * assigned it.
 */
package com.fenletor.goordercop

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import android.os.Process
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.Logger
import com.fenletor.goordercop.logger.CustomCsvFormatStrategy
import com.fenletor.goordercop.logger.CustomDiskLogStrategy

import kotlin.jvm.JvmStatic

class GoOrderCOP: Application(), Thread.UncaughtExceptionHandler {
    /**
     * This is captured when the instance is constructed, before onCreate replaces the default
     * handler, so it holds the prior handler that crashes are passed on to.
     */
    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, because the logger setup and all companion helpers rely on it.
        appContext = applicationContext
        configLogger()
        Thread.setDefaultUncaughtExceptionHandler(this)
        Logger.v("App has launched")
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Logger.e(e, "CRASH LOG")
        // Passing the crash on keeps whatever the previous handler did; when no handler was set,
        // the crash is only logged.
        uncaughtExceptionHandler?.uncaughtException(t, e)
    }

    private fun configLogger() {
        Logger.addLogAdapter(AndroidLogAdapter())
        // WriteLogHandler is nested class of CustomDiskLogStrategy for write log message into file in background thread
        val handlerThread = HandlerThread(packageName + ".logger", Process.THREAD_PRIORITY_BACKGROUND)
        // The thread is started before its looper is taken below, because looper returns null for
        // a thread that is not running.
        handlerThread.start()

        // CustomCsvFormatStrategy writes through CustomDiskLogStrategy, which uses the WriteLogHandler
        val strategy: FormatStrategy = CustomCsvFormatStrategy(
            CustomDiskLogStrategy(
                CustomDiskLogStrategy.WriteLogHandler(
                    applicationContext,
                    handlerThread.looper
                )
            )
        )

        // With both adapters registered, a single log call reaches logcat and the disk strategy.
        Logger.addLogAdapter(DiskLogAdapter(strategy))
    }

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        /**
         * Created on first use, which must come after appContext is set.
         */
        private val sharedPreferences by lazy {
            PreferenceManager.getDefaultSharedPreferences(appContext)
        }

        @JvmStatic
        val launcherIntent: Intent?
            get() {
                return appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            }

        @JvmStatic
        val requiredPermissions: Array<String>
            @Throws(PackageManager.NameNotFoundException::class)
            get() {
                val packageManager = appContext.packageManager
                val packageInfo = packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS)
                // Lists what the manifest requests, not what has been granted.
                return packageInfo.requestedPermissions
            }

        @JvmStatic
        val areRequiredPermissionsHaveBeenGranted: Boolean
            @Throws(PackageManager.NameNotFoundException::class)
            get() {
                // Below Android 6.0, permissions are granted at install, so the check is skipped
                // and true is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val requiredPermissions = requiredPermissions.toMutableList()
                    // Not allow this permission to be check
                    requiredPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    // FOREGROUND_SERVICE exists only from Android 9, so it is not checked on older
                    // versions.
                    if (requiredPermissions.contains(Manifest.permission.FOREGROUND_SERVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        requiredPermissions.remove(Manifest.permission.FOREGROUND_SERVICE)
                    }
                    val results = requiredPermissions.map {
                        ContextCompat.checkSelfPermission(appContext, it)
                    }
                    // True only when every remaining permission is granted; an empty list also
                    // gives true.
                    return results.filter { it != PackageManager.PERMISSION_GRANTED }.isEmpty()
                } else {
                    return true
                }
            }

        @JvmStatic
        fun getPreferenceAsString(resourceId: Int, defaultResourceId: Int): String {
            // The key is the resource's string. A missing key, or one stored as null, falls back
            // to the default resource's text.
            return sharedPreferences.getString(appContext.getString(resourceId), null)
                ?: appContext.getString(defaultResourceId)
        }

        @JvmStatic
        fun getPreferenceAsString(resourceId: Int, defaultResource: String): String {
            return sharedPreferences.getString(appContext.getString(resourceId), null)
                ?: defaultResource
        }

        @JvmStatic
        fun getPreferenceAsBoolean(resourceId: Int, defaultResourceId: Int): Boolean {
            return sharedPreferences.getBoolean(appContext.getString(resourceId), appContext.resources.getBoolean(defaultResourceId))
        }

        @JvmStatic
        fun getPreferenceAsBoolean(resourceId: Int, defaultResource: Boolean): Boolean {
            return sharedPreferences.getBoolean(appContext.getString(resourceId), defaultResource)
        }
    }
}
