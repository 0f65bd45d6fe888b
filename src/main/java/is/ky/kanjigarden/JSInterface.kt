/*
 * Methods the page's JavaScript calls as androidHandlers; they run off the UI thread and reach the
 * app only through the global mainActivity, posting view work back to the UI thread. The page's
 * ready signal flips isCreated, which unblocks push token delivery and resume syncing. Saving an
 * image or a document first passes the activity's storage permission check and reports the outcome
 * with a toast.
 */
package `is`.ky.kanjigarden

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import java.io.File
import java.io.IOException

class JSInterface {

	@JavascriptInterface
	fun created() {
		mainActivity?.runOnUiThread {
			// isCreated has to be true before sendToken runs, because sendToken returns without
			// sending while it is false.
			isCreated = true
			// Send any push token that arrived before the page was ready
			mainActivity?.sendToken()
			// Tell the page the device model and OS version
			val model = Build.MODEL
			val os = "Android ${Build.VERSION.RELEASE}"
			// Calls the page's created function with the model and OS text placed inside
			// single-quoted JavaScript strings.
			mainActivity?.findViewById<MyWebView>(R.id.webView)?.evaluateJavascript("created('$model', '$os', null)", null)
			// Remove the spinner that shows when we start loading
			mainActivity?.findViewById<RelativeLayout>(R.id.layout)?.removeView(mainActivity?.findViewById(R.id.progressBar))
		}
	}

	@JavascriptInterface
	fun theme(theme: String) {
		// The bridge runs on a background thread, so the WebView is coloured on the UI thread
		mainActivity?.runOnUiThread {
			// The theme is kept in SharedPreferences so it can be applied before the page loads
			if (theme == currentTheme) return@runOnUiThread
			mainActivity?.updateTheme(theme)
			preferences?.edit()?.putString(KEY_THEME, theme)?.apply()
		}
	}

	@JavascriptInterface
	fun copy(string: String) {
		(mainActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Kanji Garden", string))
	}

	@JavascriptInterface
	fun typingReviews(typing: Boolean) {
		// MyWebView reads this when it next builds an input connection, so it changes the keyboard
		// the next time an input connection is created.
		isTypingReviews = typing
	}

	@JavascriptInterface
	fun wallpaper(filename: String, data: String) {
		// When permission is missing, a request is raised and this save is dropped, so the page
		// has to call again.
		if (!mainActivity!!.checkFilePermission()) return
		val decodedBytes = Base64.decode(data, Base64.DEFAULT)
		// data must be Base64 of an image that BitmapFactory can decode; the gallery entry is
		// titled filename.png.
		val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
		MediaStore.Images.Media.insertImage(mainActivity!!.contentResolver, bitmap, "$filename.png", filename)
		toast("Wallpaper saved to media gallery!")
	}

	@JavascriptInterface
	@Throws(IOException::class)
	fun file(filename: String, data: String) {

		if (!mainActivity!!.checkFilePermission()) return

		val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
		val documentsDir = File(directory, "Kanji Garden")
		// If the folder can't be created there is nowhere to write, so the user is told and
		// nothing is saved.
		if (!documentsDir.exists()) {
			if (!documentsDir.mkdirs()) {
				log("$directory unavailable")
				toast("External storage unavailable. Please remount and try again.")
				return
			}
		}
		// writeText replaces any existing file with the same name.
		File(documentsDir, filename).writeText(data)
		toast("$filename saved to external storage!")
	}

}
