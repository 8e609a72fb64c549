/*
 * Runs the runnable after a five-second press that stays near its start point. Touch-down records
 * the screen position and posts the runnable with a delay, and drifting too far, lifting or
 * cancelling removes it first.
 */
package com.fenletor.goordercop.other

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class ProductIconLongPressListener(private val handler : Handler, private val runnable: Runnable) : View.OnTouchListener {

    private var firstX : Int = 0
    private var firstY : Int = 0
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(event != null){
            when(event.action){
                MotionEvent.ACTION_DOWN -> {
                    firstX = event.rawX.toInt()
                    firstY = event.rawY.toInt()
                    handler.postDelayed(runnable,5000)
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    val tolerance: Int = 20
                    // Takes the larger of the x and y offsets. For example, offsets of 15 and 25
                    // give 25, which exceeds 20 and cancels the press.
                    val pointerSlop = Math.max(
                        Math.abs(event.rawX.toInt() - firstX),
                        Math.abs(event.rawY.toInt() - firstY)
                    )
                    if(pointerSlop > tolerance){
                        handler.removeCallbacks(runnable)
                        return false
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(runnable)
                    return false
                }
            }
            // Moves within tolerance return true so that later events of the gesture keep
            // arriving.
            return true
        }
        return false
    }
}
