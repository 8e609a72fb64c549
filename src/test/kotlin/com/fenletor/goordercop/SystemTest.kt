/*
 * Checks how the app meets the system: the work a boot broadcast schedules, the permission steps
 * at launch, the full-screen flags, the WebView client and the long-press timing of product icons.
 * Boot tests set the auto-start and delay preferences and start the process through Host with no
 * activity. They then send ACTION_BOOT_COMPLETED and read the work tagged with RestartWorker's
 * class name. Host.start() clears WorkManager's instances and restarts its provider, so each boot
 * sees a fresh work queue. Launch tests read the intents the main screen started from the
 * application's shadow.
 */
package com.fenletor.goordercop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fenletor.goordercop.other.ProductIconLongPressListener
import com.fenletor.goordercop.worker.RestartWorker
import kotlinx.android.synthetic.main.activity_main.webView_main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The delay is stored as a string of seconds. "15" becomes the 15_000 ms initial delay checked
     * in the first test, while "0" schedules no work at all.
     */
    private fun boot(autoStartUp: Boolean, delay: String): List<WorkInfo> {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_autoStartUp_key), autoStartUp)
            .putString(app.getString(R.string.pref_delayOnStartUpTime_key), delay).commit()
        Host.start().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        return WorkManager.getInstance(app).getWorkInfosByTag(RestartWorker::class.java.name).get()
    }

    @Test
    fun bootEnqueuesTheRestartWhoseRunStartsTheMainScreen() {
        val work = boot(true, "15").single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val workManager = WorkManagerImpl.getInstance(app)
        // Room refuses database reads on the main thread by default, so the work spec is read on
        // WorkManager's background executor. The stored delay for "15" is 15 × 1000 = 15_000 ms.
        assertEquals(15_000L, CompletableFuture.supplyAsync({ workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString()).initialDelay },
            workManager.workTaskExecutor.backgroundExecutor).get())

        // Starts the enqueued work at once instead of waiting out the delay; the worker is then
        // expected to start the main screen.
        workManager.processor.startWork(work.id.toString())
        Host.startedActivity(MainActivity::class.java)
    }

    @Test
    fun bootWithNoDelayStartsTheMainScreenAtOnceAndWithAutoStartOffDoesNothing() {
        // A delay of "0" enqueues nothing and starts the main screen directly. With auto-start
        // off, nothing is enqueued and no activity is started.
        assertTrue(boot(true, "0").isEmpty())
        Host.startedActivity(MainActivity::class.java)

        assertTrue(boot(false, "15").isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutTheOverlayPermissionTheOverlaySettingsOpen() {
        Host.launch()
        // The test does not grant the overlay permission, so launching sends the user to the
        // overlay settings for this package.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals(Uri.parse("package:com.fenletor.goordercop"), intent.data)
    }

    @Test
    fun withTheOverlayPermissionTheOthersAreAskedForAndADenialOpensTheAppDetails() {
        // With the overlay permission granted, the launch goes on to request the runtime
        // permissions.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Host.launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        // Every requested permission is answered PERMISSION_DENIED, and this denial makes the
        // activity open the app's details settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.fenletor.goordercop"), intent.data)
    }

    @Test
    fun fullScreenSettingHidesTheSystemBars() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_show_full_screen_key), true).commit()
        val flags = Host.launch().window.decorView.systemUiVisibility
        // Masking with the three flags checks only these bits, so any other visibility bits the
        // app sets do not matter.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            flags and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))
    }

    @Test
    fun webViewClientKeepsLinksInsideAndCancelsOnEveryCertificateError() {
        val webView = Host.launch().webView_main
        val client = shadowOf(webView).webViewClient
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://localhost:8080/menu")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the client handled the link itself, by loading it in the same WebView, as the
        // loaded URL confirms.
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        assertEquals("http://localhost:8080/menu", shadowOf(webView).lastLoadedUrl)

        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers.add("proceed") }
            override fun cancel() { answers.add("cancel") }
        }
        // Two different error kinds, both with no certificate, are answered with cancel each time
        // and proceed is never called.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://localhost/"))
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://localhost/"))
        assertEquals(listOf("cancel", "cancel"), answers)
    }

    @Test
    fun longPressRunsAfterFiveSecondsWithinTwentyPixelsOnly() {
        // Each call builds a new listener and feeds it events at event time 0 with the given x
        // positions. It then advances the main looper by heldMillis and reports whether the
        // runnable ran.
        fun press(vararg moves: Pair<Int, Float>, heldMillis: Long): Boolean {
            var ran = false
            val listener = ProductIconLongPressListener(Handler(Looper.getMainLooper()), Runnable { ran = true })
            moves.forEach { (action, x) -> listener.onTouch(null, MotionEvent.obtain(0, 0, action, x, 0f, 0)) }
            ShadowLooper.idleMainLooper(heldMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
            return ran
        }
        // A move of 15 px stays within the 20 px limit and 25 px does not. Up or cancel stops the
        // press, and 4999 ms falls one millisecond short of 5000.
        assertTrue(press(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 15f, heldMillis = 5000))
        assertFalse(press(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 25f, heldMillis = 5000))
        assertFalse(press(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f, heldMillis = 5000))
        assertFalse(press(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_CANCEL to 0f, heldMillis = 5000))
        assertFalse(press(MotionEvent.ACTION_DOWN to 0f, heldMillis = 4999))
    }
}
