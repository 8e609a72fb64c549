/*
 * Stand-in for the result callback of the built-in Sunmi printer service (woyou.aidlservice.jiuiv5),
 * which no registry serves: the four calls PrinterService overrides.
 */
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ICallback : IInterface {
    fun onRunResult(isSuccess: Boolean)
    fun onReturnString(result: String?)
    fun onRaiseException(code: Int, msg: String?)
    fun onPrintResult(code: Int, msg: String?)

    abstract class Stub : Binder(), ICallback {
        override fun asBinder(): IBinder = this
    }
}
