// Stand-in for the Firebase push client's service, which needs Google Play services and Google's push server.
// The host starts it; a new push token is handed to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService: Service() {

	open fun onNewToken(token: String?) {}

	override fun onBind(intent: Intent?): IBinder? = null

}
