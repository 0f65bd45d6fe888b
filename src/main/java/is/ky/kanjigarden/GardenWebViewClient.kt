/*
 * Keeps links to the app's own host inside the WebView and hands every other link to an outside
 * app. Mailto links go to a send intent and all others to a view intent, and a link with no app to
 * open it is only logged.
 */
package `is`.ky.kanjigarden

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class GardenWebViewClient: WebViewClient() {

	override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
		val url = request?.url
		// Returning false lets the WebView load same-host pages itself, and a request without a
		// URL is also left to it.
		if (url == null || url.host == HOST) return false
		if (url.scheme == "mailto")
			Intent(Intent.ACTION_SENDTO, url).let {
				// NEW_TASK lets the mail app start in a task of its own.
				it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				try { mainActivity?.startActivity(it) } catch (e: ActivityNotFoundException) { log("No app opens $url") }
			}
		else
			Intent(Intent.ACTION_VIEW, url).let {	try { mainActivity?.startActivity(it) } catch (e: ActivityNotFoundException) { log("No app opens $url") } }
		// Tell the WebView not to open the URL
		return true
	}

}
