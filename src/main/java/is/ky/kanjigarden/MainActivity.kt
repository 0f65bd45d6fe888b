/*
 * Hosts the single WebView that runs the web app and keeps the app-wide state the other classes
 * share through top-level variables. onCreate records the activity, resets readiness, applies the
 * stored theme, installs the two clients and the JavaScript bridge, loads the page and then
 * fetches a push token. The token waits in pushToken until both it and the page's ready signal
 * exist, and sendToken then delivers it and clears it. Once the page is ready, each resume asks it
 * to sync, and the back button walks the WebView history before sending the app to the background.
 */
package `is`.ky.kanjigarden

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId

private const val TEST = false
/**
 * With TEST false, PRODUCTION is true and content debugging stays off.
 */
private var PRODUCTION = !TEST // WebView debugging is enabled outside production
/**
 * HOST decides which links stay in the WebView, which launch links are loaded, and the name of the
 * preferences file.
 */
internal val HOST = "webapp.example" // FIXME: HOST is also used for the preferences name.
internal const val KEY_THEME = "theme"
// Set once the page's JS has reported that it is ready.
internal var isCreated = false
// We need to use a global variable here since the activity may not exist yet.
@Volatile internal var pushToken: String? = null
internal var isTypingReviews = false // This is just to enhance mobile typing, it's not mission-critical to set
/**
 * Set in onCreate; the bridge, the messaging service, toast and the link handler all reach the
 * activity through it.
 */
internal var mainActivity: MainActivity? = null
internal var preferences: SharedPreferences? = null
/**
 * The last theme that updateTheme applied; the bridge skips a theme that is already current.
 */
internal var currentTheme = ""

fun log(message: String) {
	Log.d("KGL", message)
}

fun toast(message: String) {
	// Uses the global activity as the toast's context.
	Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show()
}

class MainActivity: Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		mainActivity = this
		isCreated = false // A new activity loads the page again

		if (!PRODUCTION) WebView.setWebContentsDebuggingEnabled(true)

		setContentView(R.layout.activity_main)

		preferences = getSharedPreferences(HOST, Context.MODE_PRIVATE)

		// Apply the stored theme before the page loads
		updateTheme(preferences?.getString(KEY_THEME, "light")!!)

		// Settings and client
		findViewById<MyWebView>(R.id.webView).settings.javaScriptEnabled = true
		findViewById<MyWebView>(R.id.webView).settings.mediaPlaybackRequiresUserGesture = false
		findViewById<MyWebView>(R.id.webView).settings.domStorageEnabled = true
		// The WebView doesn't receive focus by default, which means it won't receive key events, such as backspace.
		findViewById<MyWebView>(R.id.webView).isFocusableInTouchMode = true
		// Replace default handlers with our own
		findViewById<MyWebView>(R.id.webView).webViewClient = GardenWebViewClient()
		findViewById<MyWebView>(R.id.webView).webChromeClient = GardenWebChromeClient(this)
		// Expose our own code in the JS context
		findViewById<MyWebView>(R.id.webView).addJavascriptInterface(JSInterface(), "androidHandlers")
		// If opened with a URL, use it otherwise show front page
		val url = intent?.data
			?.takeIf { it.host == HOST && (it.scheme == "https" || it.scheme == "http") }
			?.toString() ?: "https://$HOST/"
		findViewById<MyWebView>(R.id.webView).loadUrl(url) // Finally load the page
		// Retrieve push notification token
		FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
			// This replaces any token that the messaging service left here earlier.
			pushToken = it.token
			// Push token is cached until JS says that it is ready - calling this will clear it if that has already happened
			sendToken()
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	fun needsStoragePermission() = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

	/**
	 * Below Android M storage permission is granted at install, so this returns true; otherwise it
	 * asks for the permission and returns false. The toast reflects the permission at the moment
	 * of asking, because the user's answer only arrives later in onRequestPermissionsResult.
	 */
	fun checkFilePermission() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !needsStoragePermission()) true
															else {
																requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
																if (needsStoragePermission()) toast("Please enable external storage permissions to save your data.")
																else toast("Permission granted, you can now save to external storage.")
																false
															}

	// The request is answered after checkFilePermission returns
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// Only the first result is checked, and an empty result, as when the request is
		// interrupted, shows nothing.
		if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) toast("Permission granted, you can now save to external storage.")
	}

	override fun onResume() {
		super.onResume()
		if (!isCreated) return	// We might get onResume before it's loaded
		// We should sync when we switch back to the activity, and this is how we do that via JavaScript
		findViewById<MyWebView>(R.id.webView)?.evaluateJavascript("sync()", null)
	}

	// Goes back in the WebView history, otherwise sends the activity to the background
	override fun onBackPressed() {
		if(findViewById<MyWebView>(R.id.webView) != null
			&& findViewById<MyWebView>(R.id.webView)?.canGoBack() == true) findViewById<MyWebView>(R.id.webView)?.goBack()
		else moveTaskToBack(true)
	}

	/**
	 * Any name other than light or black gets the same colour as dark.
	 */
	fun updateTheme(theme: String) {
		// We get a theme change event both initially and whenever the user updates it.
		// We can clear the app background (while it's loading) based on the user theme
		findViewById<MyWebView>(R.id.webView).setBackgroundColor(
			when (theme) {
				"light" -> 0xFFFFFFFD.toInt()
				"black" -> 0xFF000000.toInt()
				"dark" -> 0xFF232424.toInt()
				else -> 0xFF232424.toInt()
			}
		)
		// Recorded so that the bridge can skip a repeated theme without saving it again.
		currentTheme = theme
	}

	fun sendToken() {
		// Send the push token to the page if JS is ready for it (and there is a push token for us to send)
		if (!isCreated || pushToken == null) return
		// For a token abc this runs pushToken('abc', 'auth'); clearing it afterwards means a
		// stored token is sent only once.
		findViewById<MyWebView>(R.id.webView)?.evaluateJavascript("pushToken('$pushToken', 'auth')", null)
		pushToken = null
	}

}
