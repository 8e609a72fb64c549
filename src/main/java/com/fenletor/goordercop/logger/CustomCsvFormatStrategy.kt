package com.fenletor.goordercop.logger

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns each log call into one CSV line (time, level, tag, message) and hands it to [logStrategy].
 * The message is quoted, so commas and the line breaks of a stack trace stay inside its field.
 */
class CustomCsvFormatStrategy(private val logStrategy: LogStrategy) : FormatStrategy {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, onceOnlyTag: String?, message: String) {
        val tag = onceOnlyTag ?: DEFAULT_TAG
        val level = LEVELS.getOrElse(priority) { priority.toString() }
        val line = "${dateFormat.format(Date())},$level,$tag,\"${message.replace("\"", "\"\"")}\"\n"
        logStrategy.log(priority, tag, line)
    }

    companion object {
        private const val DEFAULT_TAG = "GoOrderCOP"
        private val LEVELS = mapOf(2 to "VERBOSE", 3 to "DEBUG", 4 to "INFO", 5 to "WARN", 6 to "ERROR", 7 to "ASSERT")
    }
}
