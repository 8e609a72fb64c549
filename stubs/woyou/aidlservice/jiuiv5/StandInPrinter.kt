/*
 * Stand-in for the built-in Sunmi printer, a device: the service behind IWoyouService. It prints nothing;
 * it keeps, line by line, what it was asked to print, so that a run can show it. Between enterPrinterBuffer
 * and exitPrinterBuffer the lines wait in a buffer, which exitPrinterBuffer(true) prints and (false) drops.
 */
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap

class StandInPrinter : IWoyouService.Stub() {
    val printed = mutableListOf<String>()
    private var buffer: MutableList<String>? = null

    override val printerModal = "Stand-in printer"

    private fun print(line: String, callback: ICallback?) {
        (buffer ?: printed).add(line)
        callback?.onRunResult(true)
    }

    override fun printerInit(callback: ICallback?) = print("init", callback)

    override fun enterPrinterBuffer(clean: Boolean) {
        if (clean || buffer == null) buffer = mutableListOf()
    }

    override fun exitPrinterBuffer(commit: Boolean) {
        if (commit) buffer?.let { printed.addAll(it) }
        buffer = null
    }

    override fun setAlignment(alignment: Int, callback: ICallback?) = print("align $alignment", callback)

    override fun setFontSize(fontSize: Float, callback: ICallback?) = print("font $fontSize", callback)

    override fun printBitmap(bitmap: Bitmap, callback: ICallback?) = print("bitmap ${bitmap.width}x${bitmap.height}", callback)

    override fun lineWrap(lines: Int, callback: ICallback?) = print("feed $lines", callback)

    override fun sendRAWData(data: ByteArray, callback: ICallback?) = print("raw ${data.size} bytes", callback)

    override fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray, callback: ICallback?) =
        print("columns ${texts.toList()} widths ${widths.toList()} aligns ${aligns.toList()}", callback)
}
