/*
 * Replaces the page's JavaScript alert and confirm boxes with native AlertDialogs built from the
 * message text. Each dialog answers the page's JsResult through a button or a cancel, and
 * returning true tells the WebView the dialog is being handled natively.
 */
package `is`.ky.kanjigarden

import android.app.AlertDialog
import android.content.Context
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class GardenWebChromeClient(private val context: Context): WebChromeClient() {

	private fun createBuilder(message: String): AlertDialog.Builder {
		val builder = AlertDialog.Builder(context)
		// We try and interpret the message as the title and then the subtitle if there is a double newline
		// A message with more than one double newline only shows its first and last parts
		message.split("\n\n").let {
			// For "Saved\n\nAll done" the title is "Saved" and the body "All done"; a message with
			// no blank line shows the whole text as both title and body.
			builder.setTitle(it.first())
			builder.setMessage(it.last())
		}
		return builder
	}

	override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
		if (message == null) {
			result?.cancel()
			// With no message there is nothing to show, so the page's call is answered at once.
			return false
		}
		createBuilder(message).let {
			it.setNeutralButton("OK") { _, _ -> result?.confirm() }
			// Back or an outside tap cancels, so the page's call returns
			it.setOnCancelListener { result?.cancel() }
			it.show()
		}
		return true
	}

	override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
		if (message == null) {
			result?.cancel()
			return false
		}
		createBuilder(message).let {
			it.setPositiveButton("OK") { _, _ -> result?.confirm() }
			// Cancel uses the neutral slot, and cancel() makes the page's confirm() return false.
			it.setNeutralButton("Cancel") { _, _ -> result?.cancel() }
			// Back or an outside tap cancels, so the page's call returns
			it.setOnCancelListener { result?.cancel() }
			it.show()
		}
		return true
	}

}
