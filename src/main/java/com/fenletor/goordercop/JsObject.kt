/*
 * Bridges page JavaScript to printing and sound. print parses a JSON array of receipt rows and
 * takes one of two paths. It either turns the rows into a queue-ticket print job, sent by
 * broadcast to a separate print station app with a receiver that follows that job's status, or
 * writes them straight to the connected printer service between buffer enter and exit calls. The
 * private builders map each row to an image, plain-text or table layout. Settings come from
 * GoOrderCOP preferences, and toasts appear only in developer mode.
 */
package com.fenletor.goordercop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.RemoteException
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.orhanobut.logger.Logger
import com.fenletor.goordercop.model.Alignment
import com.fenletor.goordercop.model.PrintJob
import com.fenletor.goordercop.model.PrintRequest
import com.fenletor.goordercop.model.PrintRequestType
import com.fenletor.goordercop.model.QueueItemTable
import com.fenletor.goordercop.model.QueueItemTableValue
import com.fenletor.goordercop.model.QueuePlainText
import com.fenletor.goordercop.model.QueueTicketContent
import com.fenletor.goordercop.model.QueueTicketImage
import com.fenletor.goordercop.model.QueueTicketLayout
import com.fenletor.goordercop.model.ReceiptRow
import com.fenletor.goordercop.model.TextStyle
import com.fenletor.goordercop.widget.SoundPlayer
import com.fenletor.sunmiprinter.PrinterService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class JsObject {
    @JavascriptInterface
    @Throws(RemoteException::class)
    fun print(json: String) {
        showToast("Print")
        // This preference chooses the path: a broadcast to the print station or direct printing.
        val isPrintStation = GoOrderCOP.getPreferenceAsBoolean(R.string.pref_usePrintStation_key, R.bool.pref_usePrintStation_def)
        val gson = GsonBuilder().create()
        val rows = gson.fromJson(json, Array<ReceiptRow>::class.java)
        if (isPrintStation) {
            val printJobId = UUID.randomUUID().toString()
            val printerName = GoOrderCOP.getPreferenceAsString(R.string.pref_printerName_key, "")
            // These three settings are parsed with toInt, so a non-numeric stored value throws
            // NumberFormatException.
            val maxOfRetry = GoOrderCOP.getPreferenceAsString(R.string.pref_retryTimes_key, R.string.pref_retryTimes_def).toInt()
            val bitmapWidth = GoOrderCOP.getPreferenceAsString(R.string.pref_printBitmapWidth_key, R.string.pref_printBitmapWidth_def).toInt()
            val bitmapHeight = GoOrderCOP.getPreferenceAsString(R.string.pref_printBitmapHeight_key, R.string.pref_printBitmapHeight_def).toInt()
            val payload = createPrintRequest(rows, printJobId, printerName, maxOfRetry, bitmapWidth, bitmapHeight)
            val jsonTicket = Gson().toJson(payload)
            val createPrintJobIntent = Intent()
            createPrintJobIntent.action = "com.fenletor.printstation.action.CREATE_PRINT_JOB"
            createPrintJobIntent.putExtra("TYPE", "json")
            createPrintJobIntent.putExtra("ID", printJobId)
            createPrintJobIntent.putExtra("PRINTER", printerName)
            createPrintJobIntent.putExtra("DATA", jsonTicket)
            createPrintJobIntent.putExtra("MAXIMUM_RETRY", maxOfRetry)
            // The receiver is registered before the broadcast is sent, so no status reply for this
            // job is missed. Its filter action carries the job ID, so each job gets its own
            // receiver.
            GoOrderCOP.appContext.registerReceiver(object: BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val errorMessage = intent?.getStringExtra("ERROR_MESSAGE")
                    // -99999 marks a missing status
                    val status = intent?.getIntExtra("STATUS", -99999)
                    val numOfRetry = intent?.getIntExtra("NUM_OF_RETRY", 0)
                    if (errorMessage != null) {
                        showToast("Printing error message: $errorMessage")
                        Logger.e("Printing error message: $errorMessage")
                    }
                    Logger.d("Print Job Status: $status")
                    // The receiver unregisters itself on any error message, on status 2, or once
                    // the reported retry count equals maxOfRetry. A missing status keeps it
                    // registered.
                    if (errorMessage != null) {
                        GoOrderCOP.appContext.unregisterReceiver(this)
                    } else if (status != null && status != -99999) {
                        if ((status == 2) ||
                                (numOfRetry != null && numOfRetry == maxOfRetry)) {
                            GoOrderCOP.appContext.unregisterReceiver(this)
                        }
                    }
                }
            }, IntentFilter("com.fenletor.printstation.PRINT_JOB.$printJobId"))
            GoOrderCOP.appContext.sendBroadcast(createPrintJobIntent)
        } else {
            // Without a connection, nothing is printed and no error is reported to the page.
            if (!PrinterService.shared.isConnected)
                return
            PrinterService.shared.enterPrinterBuffer()
            rows.forEach {
                // A row with an image prints its bitmap as a header before its text columns.
                if (it.image != null) {
                    val img = PrinterService.shared.newBitmap(it.image!!)
                    PrinterService.shared.printHeader(img)
                }
                PrinterService.shared.initPrinter()
                PrinterService.shared.setFont(it.fontSize.toFloat())
                PrinterService.shared.printColumnsString(it.str, it.col, it.align)
            }
            // Three line wraps follow the last row before the buffer is exited.
            PrinterService.shared.lineWrap(3)
            PrinterService.shared.exitPrinterBuffer()
        }
    }

    private fun createPrintRequest(receiptRows: Array<ReceiptRow>, printJobId: String, printerName: String,
                                   maxOfRetry: Int, bitmapWidth: Int, bitmapHeight: Int): PrintRequest {
        val queueTicketLayouts: ArrayList<QueueTicketLayout> = arrayListOf()
        // A row with an image becomes an image layout aligned by its first align entry. Other rows
        // go through addQueueTicketLayout, and a null result is dropped.
        receiptRows.forEach {
            if (it.image != null) {
                queueTicketLayouts.add(QueueTicketImage(QueueTicketLayout.Type.QueueTicketImage.value, 0, 300,
                    textAlignment(it.align[0]), 0, it.image!!))
            } else {
                addQueueTicketLayout(it)?.let { item -> queueTicketLayouts.add(item) }
            }
        }
        // The content gets its own random ID, separate from printJobId.
        val queueTicketContent = QueueTicketContent(UUID.randomUUID().toString(), 0, 0, bitmapWidth,
            bitmapHeight, false, null, queueTicketLayouts.toTypedArray())
        // Uses local time with milliseconds and a numeric offset without a colon, such as +0000.
        val iso8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Date())
        return PrintRequest(PrintJob(printJobId, PrintRequestType.Queue.value, maxOfRetry, printerName, queueTicketContent, iso8601, 0))
    }

    /**
     * Returns plain text for a row with one column, a table for several, and null for a row with
     * no strings, because the loop never runs. col and align must be at least as long as str. For
     * widths [10, 20, 30], the table gets three cells and originX ends at 60, the summed width.
     */
    private fun addQueueTicketLayout(receiptRow: ReceiptRow): QueueTicketLayout? {
        val fontSize = receiptRow.fontSize
        var queueTicketLayout: QueueTicketLayout? = null
        var itemValues: ArrayList<QueueItemTableValue> = arrayListOf()
        var originX = 0
        receiptRow.str.forEachIndexed { index, str ->
            val alignment = textAlignment(receiptRow.align[index])
            val width = receiptRow.col[index]
            // The single-column return leaves the whole function from inside forEachIndexed.
            if (receiptRow.str.size <= 1) {
                return QueuePlainText(QueueTicketLayout.Type.QueuePlainText.value, 0, fontSize,
                    TextStyle.Normal.value, alignment, str)
            } else {
                itemValues.add(QueueItemTableValue(str, width, alignment, 1))
                originX += width
                // The table is built once, after the last cell has been added.
                if (index == receiptRow.str.lastIndex) {
                    queueTicketLayout = QueueItemTable(
                        QueueTicketLayout.Type.QueueItemTable.value, 0,
                        fontSize, TextStyle.Normal.value, originX, itemValues.toTypedArray())
                }
            }
        }
        return queueTicketLayout
    }
    
    /**
     * Values that match neither Center nor End, including unknown ones, fall back to Start.
     */
    private fun textAlignment(align: Int): String = when (align) { 
        Alignment.Center.value -> { Alignment.Center.align }
        Alignment.End.value -> { Alignment.End.align }
        else -> { Alignment.Start.align }
    }

    @JavascriptInterface
    fun playSound(isPlay: Boolean) {
        Logger.d("Call Play Sound: $isPlay")
        showToast("Call Play Sound: $isPlay")
        if (isPlay) {
            SoundPlayer.shared.startPlayer()
        } else {
            SoundPlayer.shared.stopPlayer()
        }
    }

    private fun showToast(msg: String) {
        // Developer mode defaults to false, so toasts stay off unless it is switched on.
        if (GoOrderCOP.getPreferenceAsBoolean(R.string.pref_dev_mode_key, false)) {
            Toast.makeText(GoOrderCOP.appContext, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
