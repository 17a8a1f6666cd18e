package com.evrilix.meowrito

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.SEND_SMS
import android.app.Notification
import android.app.NotificationManager
import android.telephony.SmsManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val sms = shadowOf(SmsManager.getDefault())
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))
    private fun history() =
        historyFile(app).let { if (it.exists()) it.readLines() else emptyList() }.map { it.substringAfter("  ") }
    private fun notifications() = shadowOf(manager).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun logged(start: String) = ShadowLog.getLogsForTag("FcmMessagingService").any { it.msg.startsWith(start) }

    @Test
    fun forwardsCodeAndNotificationOpensHistory() {
        shadowOf(app).grantPermissions(SEND_SMS, POST_NOTIFICATIONS)
        push("code" to "111")
        push("code" to "4821", "sent_at_ms" to System.currentTimeMillis().toString())

        assertEquals("888222", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("4821", sms.lastSentTextMessageParams.text)
        assertTrue(logged("Code delivery latency"))
        val notification = notifications().last()
        assertEquals("Code forwarded", notification.title())
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("code_forwarding").importance)

        val tapped = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        val screen = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        assertEquals(historyFile(app).readText(), (shadowOf(screen).contentView as TextView).text.toString())
        assertEquals(listOf("111", "4821"), history())
    }

    @Test
    fun truthyTestModeSkipsSmsOtherValuesForward() {
        shadowOf(app).grantPermissions(SEND_SMS, POST_NOTIFICATIONS)
        val before = sms.lastSentTextMessageParams
        push("code" to "77", "test_mode" to "TRUE")
        push("code" to "77", "test_mode" to "on")
        assertSame(before, sms.lastSentTextMessageParams)
        assertEquals(listOf("[TEST MODE] 77", "[TEST MODE] 77"), history())
        assertEquals(setOf("Test push received"), notifications().map { it.title() }.toSet())

        push("code" to "78", "test_mode" to "no")
        assertEquals("78", sms.lastSentTextMessageParams.text)
        assertEquals("78", history().last())
    }

    @Test
    fun disabledPausedOrBlankCodeIgnoresPush() {
        shadowOf(app).grantPermissions(SEND_SMS, POST_NOTIFICATIONS)
        val before = sms.lastSentTextMessageParams
        val prefs = app.getSharedPreferences("forwarding", 0)
        prefs.edit().putBoolean("enabled", false).commit()
        push("code" to "1")
        prefs.edit().putBoolean("enabled", true).putBoolean("paused", true).commit()
        push("code" to "2")
        prefs.edit().putBoolean("paused", false).commit()
        push("code" to " ")

        assertSame(before, sms.lastSentTextMessageParams)
        assertEquals(emptyList<String>(), history())
        assertEquals(0, notifications().size)
    }

    @Test
    fun sendFailureOrNoNotificationGrant() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        push("code" to "55")
        assertEquals(emptyList<String>(), history())
        assertEquals("Code received but send failed", notifications().single().title())
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, notifications().single().priority)

        shadowOf(app).grantPermissions(SEND_SMS)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        push("code" to "9")
        assertEquals("9", sms.lastSentTextMessageParams.text)
        assertEquals(listOf("9"), history())
        assertEquals(1, notifications().size)
    }

    @Test
    fun tokenRefreshSubscribesOnlyWhenSignedIn() {
        val topics = FirebaseMessaging.getInstance().topics
        val before = topics.toSet()
        service.onNewToken("token-1")
        assertEquals(before, topics)

        app.getSharedPreferences("auth", 0).edit().putBoolean("authenticated", true).commit()
        service.onNewToken("token-2")
        assertTrue("send_code" in topics)

        service.onDeletedMessages()
        assertTrue(logged("FCM deleted pending"))
    }
}
