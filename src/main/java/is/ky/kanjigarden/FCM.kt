/*
 * Receives each refreshed Firebase Cloud Messaging token and hands it to MainActivity.sendToken on
 * the UI thread, or leaves it in the shared pushToken while no activity exists.
 */
package `is`.ky.kanjigarden

import com.google.firebase.messaging.FirebaseMessagingService

class FCM: FirebaseMessagingService() {

	override fun onNewToken(token: String?) {
		// We need to use a global variable here since the activity may not exist yet.
		// Try send instantly if it is available but fallback to holding it until the JS runs initially
		// This runs on a worker thread, so the token is set and sent on the UI thread that reads and clears it
		val activity = mainActivity
		// With no activity yet, the token waits here, and a page created() call can deliver it
		// later through sendToken.
		if (activity == null) pushToken = token
		else activity.runOnUiThread {
			pushToken = token
			activity.sendToken()
		}
	}

}
