package `is`.ky.kanjigarden

import com.google.firebase.messaging.FirebaseMessagingService

class FCM: FirebaseMessagingService() {

	override fun onNewToken(token: String?) {
		// We need to use a global variable here since the activity may not exist yet.
		// Try send instantly if it is available but fallback to holding it until the JS runs initially
		pushToken = token
		mainActivity?.sendToken()
	}

}
