// Stand-in for Firebase Cloud Messaging's message: the data map that FCM delivers.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
