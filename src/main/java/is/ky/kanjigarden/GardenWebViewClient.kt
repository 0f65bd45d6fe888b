package `is`.ky.kanjigarden

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class GardenWebViewClient: WebViewClient() {

	override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
		val url = request?.url
		if (url == null || url.host == HOST) return false
		if (url.scheme == "mailto")
			Intent(Intent.ACTION_SENDTO, url).let {
				it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				mainActivity?.startActivity(it)
			}
		else
			Intent(Intent.ACTION_VIEW, url).let {	mainActivity?.startActivity(it) }
		// Tell the WebView not to open the URL
		return true
	}

}
