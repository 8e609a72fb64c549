/*
 * Drives printing from the page's JavaScript object down both routes, the print-station broadcast
 * and the built-in printer, while Host records what each one receives. Each test first sets the
 * print-station flag and the printer name in the default preferences. It then launches the main
 * screen, calls print with a JSON list of rows, and idles the main looper so that the job
 * broadcast and its reply are delivered. While a print-station job waits, the app registers a
 * receiver on that job's own PRINT_JOB action. The tests check that a reply, whether success or
 * error, removes that receiver again.
 */
package com.fenletor.goordercop

import android.content.ComponentName
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each row gives its cells in str, their column weights in col, alignment codes in align and a
     * fontSize. For the second row, weights 1+3+2 give the totalWeight 6 checked below, and align
     * codes 0, 0, 2 become start, start, end.
     */
    private val receipt = """[{"str":["Total"],"col":[1],"align":[1],"fontSize":24},
        {"str":["1","Rice","40"],"col":[1,3,2],"align":[0,0,2],"fontSize":20}]"""

    private fun printThroughThePage(json: String, printStation: Boolean, printer: String = "Kitchen") {
        launchPage(printStation, printer).print(json)
        // Idling delivers the print-station reply, so the assertions see the state after the wait
        // has ended.
        ShadowLooper.idleMainLooper()
    }

    private fun launchPage(printStation: Boolean, printer: String = "Kitchen"): JsObject {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_usePrintStation_key), printStation)
            .putString(app.getString(R.string.pref_printerName_key), printer).commit()
        val page = shadowOf(Host.launch().webView_main).getJavascriptInterface("fenletor") as JsObject
        ShadowLooper.idleMainLooper()
        return page
    }

    /**
     * These are the receivers the app registers to await a reply; the prefix is the action family
     * that PrintStation answers on.
     */
    private fun jobReceivers() = shadowOf(app).registeredReceivers
        .filter { it.intentFilter.getAction(0).startsWith("com.fenletor.printstation.PRINT_JOB.") }

    @Test
    fun printStationTakesTheReceiptAndItsReplyEndsTheWait() {
        printThroughThePage(receipt, printStation = true)

        val job = Host.printStation.jobs.single()
        assertEquals("queueTicket", job.get("type").asString)
        assertEquals("Kitchen", job.get("printer").asString)
        val layouts = job.getAsJsonObject("content").getAsJsonArray("layouts").map { it.asJsonObject }
        assertEquals("""{"type":"plaintext","spacing":0,"textSize":24,"textStyle":"normal","alignment":"center","value":"Total"}""",
            layouts[0].toString())
        assertEquals("queueItemTable", layouts[1].get("type").asString)
        assertEquals(6, layouts[1].get("totalWeight").asInt)
        assertEquals("""[{"text":"1","weight":1,"textAlignment":"start","indent":1},""" +
            """{"text":"Rice","weight":3,"textAlignment":"start","indent":1},""" +
            """{"text":"40","weight":2,"textAlignment":"end","indent":1}]""", layouts[1].get("values").toString())
        // No receiver left means the station's reply ended the wait.
        assertTrue(jobReceivers().isEmpty())
    }

    @Test
    fun anImageRowBecomesAnImageLayout() {
        printThroughThePage("""[{"str":[""],"col":[1],"align":[1],"fontSize":24,"image":"iVBORw0KGgo="}]""", printStation = true)

        val layout = Host.printStation.jobs.single().getAsJsonObject("content").getAsJsonArray("layouts")[0].asJsonObject
        assertEquals("image", layout.get("type").asString)
        assertEquals("center", layout.get("alignment").asString)
        assertEquals("iVBORw0KGgo=", layout.get("value").asString)
    }

    @Test
    fun anErrorReplyEndsTheWait() {
        // an error that comes with the last retry's status
        val page = launchPage(printStation = true)
        // With the station unregistered, nothing answers, so the app's job receiver stays
        // registered until the test sends the reply itself.
        app.unregisterReceiver(Host.printStation)
        page.print(receipt)
        ShadowLooper.idleMainLooper()
        // The reply goes to the job's own action and carries an error message together with a
        // status and a retry count.
        app.sendBroadcast(Intent(jobReceivers().single().intentFilter.getAction(0))
            .putExtra("ERROR_MESSAGE", "Paper out").putExtra("STATUS", 3).putExtra("NUM_OF_RETRY", 3))
        ShadowLooper.idleMainLooper()
        assertTrue(jobReceivers().isEmpty())

        // An empty printer name makes the station answer with an error and keep no job, and the
        // waiting receiver must still be removed.
        printThroughThePage(receipt, printStation = true, printer = "")

        assertTrue(Host.printStation.jobs.isEmpty())
        assertTrue(jobReceivers().isEmpty())
    }

    @Test
    fun builtInPrinterPrintsEachRowInABufferAndFeedsThreeLines() {
        printThroughThePage(receipt, printStation = false)

        // Each row starts with its own init and font size, then prints its cells with the col
        // weights and align codes unchanged; three lines are fed once, after the last row.
        assertEquals(listOf("init", "font 24.0", "columns [Total] widths [1] aligns [1]",
            "init", "font 20.0", "columns [1, Rice, 40] widths [1, 3, 2] aligns [0, 0, 2]", "feed 3"), Host.printer.printed)
    }

    @Test
    fun nothingIsPrintedWhenThePrinterServiceIsNotConnected() {
        val page = launchPage(printStation = false)
        // The service goes away and cannot be bound again.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService")
        // Every bound connection is told the service has gone. Because the action was just
        // declared unbindable, the app cannot reconnect before print is called.
        shadowOf(app).boundServiceConnections.toList().forEach { it.onServiceDisconnected(ComponentName("woyou.aidlservice.jiuiv5", "")) }

        page.print(receipt)

        assertTrue(Host.printer.printed.isEmpty())
    }
}
