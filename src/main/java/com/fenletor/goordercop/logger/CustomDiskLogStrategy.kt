package com.fenletor.goordercop.logger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Hands each formatted line to [handler], so that the file is written on the handler's thread.
 */
class CustomDiskLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    /**
     * Appends each line it receives to logs/log.csv in the app's files.
     */
    class WriteLogHandler(private val context: Context, looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            val file = File(context.filesDir, "logs/log.csv")
            try {
                file.parentFile?.mkdirs()
                FileWriter(file, true).use { it.append(msg.obj as String) }
            } catch (e: IOException) {
                // A line that cannot be written is dropped: logging it would come back here.
            }
        }
    }
}
