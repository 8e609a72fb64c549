package com.fenletor.goordercop

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.work.impl.WorkManagerInitializer
import com.fenletor.printstation.PrintStation
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import woyou.aidlservice.jiuiv5.StandInPrinter

/**
 * Robolectric as the app's host: what Android and the device do around the app, for the start and the tests.
 * Robolectric has already created the application from the manifest; launch() starts WorkManager's provider,
 * connects the printer and print-station stand-ins, lets the media player play any sound, and starts the
 * activity of the launcher intent.
 */
object Host {
    lateinit var printer: StandInPrinter
    lateinit var printStation: PrintStation

    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "${app.packageName}.workmanager-init")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        printer = StandInPrinter()
        val printerIntent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            printerIntent, ComponentName("woyou.aidlservice.jiuiv5", StandInPrinter::class.java.name), printer)
        printStation = PrintStation()
        app.registerReceiver(printStation, IntentFilter(PrintStation.ACTION))
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
    }
}
