package com.evrilix.meowrito

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FirebaseMessagingService subclass that:
 * 1. Receives FCM data payloads containing an SMS code.
 * 2. Checks the forwarding kill-switch and pause preferences.
 * 3. Sends an SMS to 888222 (or logs only when in test mode).
 * 4. Logs the code to history.
 * 5. Optionally posts a system notification so the user sees the popup.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The kill-switch and the pause are both checked before the payload is read, so a disabled
        // or paused state never sends an SMS, writes history or posts a notification.
        if (!isForwardingEnabled(applicationContext)) {
            Log.i("FcmMessagingService", "Forwarding disabled by user; message ignored.")
            return
        }
        if (isForwardingPaused(applicationContext)) {
            Log.i("FcmMessagingService", "Forwarding paused by user; message ignored.")
            return
        }

        val code = remoteMessage.data["code"]

        if (code.isNullOrBlank()) {
            Log.w("FcmMessagingService", "FCM message missing code payload.")
            return
        }

        val sentAtMs = remoteMessage.data["sent_at_ms"]?.toLongOrNull()
        if (sentAtMs != null) {
            // Both clocks feed this value, so any skew between sender and device shifts it and can
            // make it negative. A missing or non-numeric "sent_at_ms" skips the latency log.
            val latencyMs = System.currentTimeMillis() - sentAtMs
            Log.i("FcmMessagingService", "Code delivery latency: ${latencyMs}ms")
        }

        val testMode = isTruthy(remoteMessage.data["test_mode"])
        val smsSent: Boolean
        if (testMode) {
            Log.i("FcmMessagingService", "Test mode payload received; skipping SMS send.")
            logMessage(applicationContext, "[TEST MODE] $code")
            // Test mode counts as sent so the notification gets high priority, even though no SMS
            // goes out.
            smsSent = true
        } else {
            smsSent = sendSms(applicationContext, "888222", code)
            if (smsSent) {
                // History is written only after a successful send. Failed sends appear only in
                // logcat and in the notification.
                logMessage(applicationContext, code)
            } else {
                Log.w("FcmMessagingService", "SMS send failed for incoming code.")
            }
        }

        showForwardingNotification(code, smsSent, testMode)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("FcmMessagingService", "FCM token refreshed.")

        val isAuthenticated = applicationContext
            .getSharedPreferences("auth", MODE_PRIVATE)
            .getBoolean("authenticated", false)
        // Token refreshes before sign-in do not subscribe. The topic subscription waits until
        // "authenticated" is true.
        if (!isAuthenticated) return

        FirebaseMessaging.getInstance().subscribeToTopic("send_code")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i("FcmMessagingService", "Re-subscribed to FCM topic after token refresh.")
                } else {
                    Log.e("FcmMessagingService", "Topic re-subscribe failed.", task.exception)
                }
            }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.w("FcmMessagingService", "FCM deleted pending messages while device was unavailable.")
    }

    private fun showForwardingNotification(code: String, sent: Boolean, testMode: Boolean) {
        // Android 13 and later need the runtime POST_NOTIFICATIONS grant. Without it, forwarding
        // still happens and only the popup is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("FcmMessagingService", "Notification permission missing; user-visible signal skipped.")
            return
        }

        ensureNotificationChannel()

        val launchIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(launchIntent)
            // Android 12 and later require a mutability flag. Request code 0 means every
            // notification shares this one PendingIntent.
            getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val title = if (testMode) {
            "Test push received"
        } else if (sent) {
            "Code forwarded"
        } else {
            "Code received but send failed"
        }
        val body = if (testMode) {
            "Test mode enabled. SMS was not sent. Code: $code"
        } else if (sent) {
            "Sent to 888222: $code"
        } else {
            "Could not send to 888222: $code"
        }

        val notification = NotificationCompat.Builder(this, "code_forwarding")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (testMode || sent) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The millisecond clock is narrowed to Int, so a new id per message keeps earlier
        // notifications from being replaced.
        NotificationManagerCompat.from(this)
            .notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Once a channel exists, its importance cannot be changed by recreating it, so an existing
        // channel is left as is.
        if (manager.getNotificationChannel("code_forwarding") != null) return

        val channel = NotificationChannel(
            "code_forwarding",
            "Code Forwarding",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts whenever a promo code is processed."
        }
        manager.createNotificationChannel(channel)
    }

    private fun isTruthy(value: String?): Boolean {
        // "1", "true", "yes" and "on" in any case count as true. Anything else, including blank,
        // counts as false.
        if (value == null) return false
        return value == "1" ||
            value.equals("true", ignoreCase = true) ||
            value.equals("yes", ignoreCase = true) ||
            value.equals("on", ignoreCase = true)
    }
}
