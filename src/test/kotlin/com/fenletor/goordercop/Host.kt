package com.fenletor.goordercop

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.fenletor.goordercop.widget.SoundPlayer
import com.fenletor.printstation.PrintStation
import com.fenletor.sunmiprinter.PrinterService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import woyou.aidlservice.jiuiv5.StandInPrinter

/**
 * Robolectric as the app's host: what Android and the device do around the app, for the start and the tests.
 * Robolectric has already created the application from the manifest; launch() starts WorkManager's provider,
 * connects the printer and print-station stand-ins, lets the media player play any sound, and starts the
 * activity of the launcher intent. Robolectric keeps static state from test to test in one process, so
 * launch() first empties the app's lazy singletons, as a new process would have them.
 */
object Host {
    lateinit var printer: StandInPrinter
    lateinit var printStation: PrintStation

    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        listOf(GoOrderCOP::class.java to "sharedPreferences", SoundPlayer::class.java to "shared",
            PrinterService::class.java to "shared").forEach { (owner, name) ->
            val lazy = field(owner, "$name\$delegate").get(null)
            field(lazy.javaClass, "initializer").set(lazy, field(Class.forName("${owner.name}\$Companion\$$name\$2"), "INSTANCE").get(null))
            field(lazy.javaClass, "_value").set(lazy, field(lazy.javaClass, "_value").get(lazy { }))
        }
        WorkManagerImpl.setDelegate(null) // a new process has no WorkManager yet; the last test's stays in memory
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

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
