/*
 * Stand-in for the print-station app, another app that takes print jobs by broadcast. It keeps each print
 * request it takes, and answers on the job's own action: STATUS 2 when it took the job, ERROR_MESSAGE
 * when it could not (no printer name, or DATA that is not a print request). It prints nothing.
 */
package com.fenletor.printstation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class PrintStation : BroadcastReceiver() {
    val jobs = mutableListOf<JsonObject>()

    override fun onReceive(context: Context, intent: Intent) {
        val reply = Intent("com.fenletor.printstation.PRINT_JOB.${intent.getStringExtra("ID")}")
        val job = try {
            JsonParser.parseString(intent.getStringExtra("DATA")).asJsonObject.getAsJsonObject("printJob")
                .takeIf { it.getAsJsonObject("content").getAsJsonArray("layouts") != null }
        } catch (e: RuntimeException) {
            null
        }
        when {
            intent.getStringExtra("PRINTER").isNullOrBlank() -> reply.putExtra("ERROR_MESSAGE", "No printer name")
            job == null -> reply.putExtra("ERROR_MESSAGE", "DATA is not a print request")
            else -> {
                jobs.add(job)
                reply.putExtra("STATUS", 2).putExtra("NUM_OF_RETRY", 0)
            }
        }
        context.sendBroadcast(reply)
    }

    companion object {
        const val ACTION = "com.fenletor.printstation.action.CREATE_PRINT_JOB"
    }
}
