/*
 * Wraps a bound AIDL printing service in a process-wide singleton. binding stores a context, then
 * starts and binds the service. onServiceConnected stores the service interface, and each
 * print-command method forwards to that interface only while it is set, otherwise showing an error
 * toast. A disconnection clears the interface and schedules a rebind with the stored context.
 * Calls made between enterPrinterBuffer and exitPrinterBuffer pass true to both buffer calls of
 * the service.
 */
package com.fenletor.sunmiprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Base64
import android.widget.Toast
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * The private constructor leaves shared as the only way to get an instance.
 */
class PrinterService private constructor() {

    private val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
    private val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

    /**
     * Null until onServiceConnected runs and again after a disconnect; isConnected and every
     * forwarding method test it.
     */
    private var _woyouService:IWoyouService? = null
    private var _context:Context? = null

    val isConnected: Boolean
        get() = _woyouService != null

    /**
     * Null while no service is connected.
     */
    val printerModel: String?
        get() = _woyouService?.printerModal

    fun binding(context: Context) {
        this._context = context
        connectPrinterService()
    }

    /**
     * Starting the service as well as binding it keeps it from depending only on this binding, and
     * BIND_AUTO_CREATE creates it if needed. Nothing happens when no context has been stored.
     */
    fun connectPrinterService() {
        _context?.apply {
            val intent = Intent().apply {
                setPackage(SERVICE_PACKAGE)
                setAction(SERVICE_ACTION)
            }
            startService(intent)
            bindService(intent, _connService, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * The run block yields Unit, which is non-null even when a RemoteException is caught, so the
     * toast after ?: shows only when the service is null. The same pattern repeats in the methods
     * below.
     */
    fun initPrinter() {
        _woyouService?.run {
            try {
                printerInit(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun enterPrinterBuffer() {
        _woyouService?.run {
            try {
                enterPrinterBuffer(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun printHeader(bitmap: Bitmap) {
        _woyouService?.run {
            // set align center
            setAlignment(1, null)
            printBitmap(bitmap, null)
            lineWrap(1, null)
        }  ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun sendRawData(data: ByteArray) {
        _woyouService?.run {
            try {
                sendRAWData(data, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()

    }

    /**
     * The three arrays give per-column text, width and alignment. Unlike the other calls, this one
     * passes _printerCallback, so the service reports the result through it.
     */
    fun printColumnsString(strings: Array<String>, widths: IntArray, aligns: IntArray) {
        _woyouService?.run {
            try {
                printColumnsString(strings, widths, aligns, _printerCallback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun exitPrinterBuffer() {
        _woyouService?.run {
            try {
                exitPrinterBuffer(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun setAlignment(alignment: Int) {
        _woyouService?.run {
            try {
                setAlignment(alignment, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun lineWrap(numberOfLine: Int) {
        _woyouService?.run {
            try {
                lineWrap(numberOfLine, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    fun setFont(fontSize: Float) {
        _woyouService?.run {
            try {
                setFontSize(fontSize, null)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        } ?: Toast.makeText(_context, "Printer Service Error", Toast.LENGTH_SHORT).show()
    }

    /**
     * Independent of the connection. Base64.DEFAULT accepts the standard alphabet with line
     * breaks, and malformed input makes decode throw IllegalArgumentException.
     */
    fun newBitmap(encodedData: String): Bitmap {
        val decodedBytes = Base64.decode(encodedData, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * These callbacks are the only place _woyouService is set or cleared.
     */
    private val _connService = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Toast.makeText(_context, "Printer Service Disconnected", Toast.LENGTH_SHORT).show()
            _woyouService = null
            // Rebinds after 2 seconds, posted so that the main thread, which delivers this callback,
            // is not blocked meanwhile.
            // Rebinding reuses the context from the last binding call; if binding was never
            // called, nothing happens.
            Handler(Looper.getMainLooper()).postDelayed({ connectPrinterService() }, 2000L)
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // asInterface wraps the binder in a proxy, so later calls become cross-process calls.
            _woyouService = IWoyouService.Stub.asInterface(service)
            Toast.makeText(_context, "Printer Service Connected", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only onPrintResult acts: code 0 prints Successful and any other code prints Failure to
     * standard output.
     */
    private val _printerCallback:ICallback = object : ICallback.Stub() {
        override fun onRunResult(isSuccess: Boolean) {

        }

        override fun onReturnString(result: String?) {

        }

        override fun onRaiseException(code: Int, msg: String?) {

        }

        override fun onPrintResult(code: Int, msg: String?) {
            if(code != 0){
                System.out.println("Failure")
            }else{
                System.out.println("Successful")
            }
        }
    }

    companion object {
        /**
         * Built on first access; Kotlin's default lazy is synchronized, so concurrent first
         * callers get the same instance.
         */
        val shared: PrinterService by lazy {
            PrinterService()
        }
    }
}
