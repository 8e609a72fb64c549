package com.fenletor.goordercop

import android.app.Application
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import woyou.aidlservice.jiuiv5.StandInPrinter

/**
 * Robolectric as the app's host: what Android and the device do around the app, for the start and the tests.
 * Robolectric has already created the application from the manifest; start() does the rest of a process start:
 * it empties the app's lazy singletons and WorkManager's (Robolectric keeps static state from test to test),
 * starts WorkManager's provider, lets the media player play any sound and connects the printer and
 * print-station stand-ins.
 * launch() then starts the activity of the launcher intent.
 */
object Host {
    private val app get() = RuntimeEnvironment.getApplication()
    lateinit var printer: StandInPrinter
    lateinit var printStation: PrintStation

    fun launch(): MainActivity {
        val launchIntent = start().packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
    }

    /** The app's process as Android starts it, with no activity yet. */
    fun start(): Application {
        listOf(GoOrderCOP::class.java to "sharedPreferences", SoundPlayer::class.java to "shared",
            PrinterService::class.java to "shared").forEach { (owner, name) ->
            val lazy = field(owner, "$name\$delegate").get(null)
            field(lazy.javaClass, "initializer").set(lazy, field(Class.forName("${owner.name}\$Companion\$$name\$2"), "INSTANCE").get(null))
            field(lazy.javaClass, "_value").set(lazy, field(lazy.javaClass, "_value").get(lazy { }))
        }
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { field(WorkManagerImpl::class.java, it).set(null, null) }
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "${app.packageName}.workmanager-init")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        printer = StandInPrinter()
        val printerIntent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            printerIntent, ComponentName("woyou.aidlservice.jiuiv5", StandInPrinter::class.java.name), printer)
        printStation = PrintStation()
        app.registerReceiver(printStation, IntentFilter(PrintStation.ACTION))
        return app
    }

    /** The next activity the app started of [type], once the app's background work has started it. */
    fun startedActivity(type: Class<*>): Intent {
        repeat(1000) {
            ShadowLooper.idleMainLooper()
            val intent = shadowOf(app).nextStartedActivity
            if (intent?.component?.className == type.name) return intent
            if (intent == null) Thread.sleep(10)
        }
        throw AssertionError("${type.simpleName} was not started")
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}
