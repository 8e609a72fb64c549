/*
 * Checks the app's launch and its crash logging under Robolectric. The first test stores a URL in
 * the default preferences, launches the main screen through Host, and checks the WebView's loaded
 * URL, its JavaScript object and the log file. The second test calls the crash handlers and checks
 * that the crash is handed on and written as one CSV record. Log lines reach logs/log.csv only
 * when the writing handler's looper runs, so both tests idle every looper before reading the file.
 */
package com.fenletor.goordercop

import androidx.preference.PreferenceManager
import kotlinx.android.synthetic.main.activity_main.webView_main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun launchLoadsTheSetUrlWithTheJavaScriptObjectAndLogs() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_webServiceUrl_key), "http://localhost:9000/order").commit()

        val webView = shadowOf(Host.launch().webView_main)

        assertEquals("http://localhost:9000/order", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("fenletor") is JsObject)
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        assertTrue(File(app.filesDir, "logs/log.csv").readText().contains("App has launched"))
    }

    @Test
    fun aCrashIsLoggedAsOneQuotedCsvRecordAndHandedOnToTheHandlerBefore() {
        // The handler in place when the test starts is expected to log this crash, because the
        // regex below looks for this exception's message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("printer \"A\", jammed"))
        val handedOn = mutableListOf<Throwable>()
        // Android's own handler, which ends the process, is the default before the app is made
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        val crash = IllegalStateException("paper out")
        GoOrderCOP().uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf(crash), handedOn)

        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        val log = File(RuntimeEnvironment.getApplication().filesDir, "logs/log.csv").readText()
        // The CSV quoting doubles each quote, so printer "A", jammed is stored as "printer ""A"",
        // jammed". The stack trace's line breaks and tab-indented "at" lines stay inside that
        // quoted field.
        assertTrue(Regex(""",ERROR,GoOrderCOP,"CRASH LOG : java.lang.IllegalStateException: printer ""A"", jammed\n\tat """).containsMatchIn(log))
    }
}
