package com.fenletor.goordercop

import com.fenletor.sunmiprinter.PrinterService
import kotlinx.android.synthetic.main.activity_main.webView_main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app's start (README): launches it on the Robolectric host and prints what the main screen loaded. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val webView = shadowOf(Host.launch().webView_main)
        ShadowLooper.idleMainLooper()
        println("Loaded URL: ${webView.lastLoadedUrl}")
        println("JavaScript object fenletor: ${webView.getJavascriptInterface("fenletor")?.javaClass?.name}")
        println("Printer connected: ${PrinterService.shared.isConnected}")
    }
}
