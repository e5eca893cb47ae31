// Stand-in for Firebase Instance ID (com.google.firebase.iid: FirebaseInstanceId, InstanceIdResult),
// a push service: no network. The token is a random local one, made on first request and kept
// until deleteInstanceId drops it; the next request then makes a new one.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    private var token: String? = null

    val instanceId: Task<InstanceIdResult>
        @Synchronized get() = Tasks.forResult(InstanceIdResult(token ?: UUID.randomUUID().toString().also { token = it }))

    @Synchronized
    fun deleteInstanceId() {
        token = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic fun getInstance() = instance
    }
}
