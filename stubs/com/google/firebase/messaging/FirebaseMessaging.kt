// Stand-in for Firebase Cloud Messaging's client: Google's servers can't be reached here, so the
// subscribed topics are kept in `topics`, as the server would hold them.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
