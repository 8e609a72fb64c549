/*
 * Stand-in for the binder interface of the built-in Sunmi printer service (woyou.aidlservice.jiuiv5),
 * which no registry serves. It holds only the calls PrinterService makes. A Stub is found in the same
 * process through queryLocalInterface; there is no cross-process proxy.
 */
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWoyouService : IInterface {
    val printerModal: String

    fun printerInit(callback: ICallback?)
    fun enterPrinterBuffer(clean: Boolean)
    fun exitPrinterBuffer(commit: Boolean)
    fun setAlignment(alignment: Int, callback: ICallback?)
    fun setFontSize(fontSize: Float, callback: ICallback?)
    fun printBitmap(bitmap: Bitmap, callback: ICallback?)
    fun lineWrap(lines: Int, callback: ICallback?)
    fun sendRAWData(data: ByteArray, callback: ICallback?)
    fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray, callback: ICallback?)

    abstract class Stub : Binder(), IWoyouService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            fun asInterface(binder: IBinder?): IWoyouService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IWoyouService
        }
    }
}
