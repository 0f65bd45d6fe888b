// Stand-in for the Firebase instance id client, which registers through Google Play services.
// It hands out a random push token, made once and kept while the app runs.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

	private val token = UUID.randomUUID().toString()

	val instanceId get() = Task(InstanceIdResult(token))

	companion object {
		private val instance = FirebaseInstanceId()
		fun getInstance() = instance
	}

}

class InstanceIdResult(val token: String)

class Task<T>(private val result: T) {
	/**
	 * Calls the listener at once; the real Task calls it later on the main thread.
	 */
	fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }
}
