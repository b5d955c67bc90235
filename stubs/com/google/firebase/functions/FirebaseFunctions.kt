// Stand-in for the Firebase Cloud Functions client, which no registry serves. It holds only what
// MainActivity calls; with no backend configured every call answers with a failed Task.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseFunctions internal constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        internal val instance = FirebaseFunctions()
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> =
        Tasks.forException(IllegalStateException("Kein Backend für die Cloud Function '$name' konfiguriert."))
}

class HttpsCallableResult internal constructor(val data: Any?)

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.instance
