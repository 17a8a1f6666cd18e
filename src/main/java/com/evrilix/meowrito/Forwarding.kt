package com.evrilix.meowrito

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The kill-switch is on and the pause off until the user's settings change them.
fun isForwardingEnabled(context: Context): Boolean =
    context.getSharedPreferences("forwarding", Context.MODE_PRIVATE).getBoolean("enabled", true)

fun isForwardingPaused(context: Context): Boolean =
    context.getSharedPreferences("forwarding", Context.MODE_PRIVATE).getBoolean("paused", false)

/** Sends [text] to [number] by SMS; false when SEND_SMS is not granted or the send throws. */
fun sendSms(context: Context, number: String, text: String): Boolean {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        Log.w("Forwarding", "SEND_SMS not granted.")
        return false
    }
    return try {
        @Suppress("DEPRECATION")
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null)
        true
    } catch (e: Exception) {
        Log.e("Forwarding", "SMS send threw.", e)
        false
    }
}

fun historyFile(context: Context): File = File(context.filesDir, "history.log")

/** Appends one line to the history: the time it was written, then the message. */
fun logMessage(context: Context, message: String) {
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    historyFile(context).appendText("$time  $message\n")
}
