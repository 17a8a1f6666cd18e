// Stand-in for Firebase Cloud Messaging's service base class: the real client needs Google Play
// services and Google's servers, which can't be had here. The host (or a test) calls the handlers.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    open fun onDeletedMessages() {}
    override fun onBind(intent: Intent?): IBinder? = null
}
