/*
 * Robolectric tests that start MainActivity from a view intent and drive it through its JavaScript
 * bridge, its push service, its web clients and the activity lifecycle. They check the outcome on
 * the shadowed WebView (last loaded URL, last evaluated script, background colour), on toasts,
 * dialogs, the content resolver and files. The activity, token, typing and theme flags are shared
 * top-level state, so each test resets them first and must call start() before touching the
 * activity or its views.
 */
package `is`.ky.kanjigarden

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	@Before
	fun resetApp() {
		// These globals outlive an activity and persist between tests in the same process, so
		// without this reset a token or theme from one test would leak into the next.
		isCreated = false
		pushToken = null
		isTypingReviews = false
		currentTheme = ""
	}

	/**
	 * A null url gives a view intent with no data; setup() runs create through resume, and calling
	 * start() again builds a fresh activity.
	 */
	private fun start(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).setup()

	/**
	 * Read on each use, so after a second start() these getters follow whichever activity last set
	 * mainActivity.
	 */
	private val activity get() = mainActivity!!
	private val webView get() = activity.findViewById<MyWebView>(R.id.webView)
	private val page get() = shadowOf(webView)
	/**
	 * Looked up by the name it was registered under; the cast fails if something else was
	 * registered there.
	 */
	private val bridge get() = page.getJavascriptInterface("androidHandlers") as JSInterface

	/**
	 * A minimal main-frame GET with a gesture, where only the URL varies between calls.
	 */
	private fun request(url: String) = object: WebResourceRequest {
		override fun getUrl() = Uri.parse(url)
		override fun isForMainFrame() = true
		override fun isRedirect() = false
		override fun hasGesture() = true
		override fun getMethod() = "GET"
		override fun getRequestHeaders() = emptyMap<String, String>()
	}

	/**
	 * Work posted to the main thread waits in the queue until this runs, which is how the onWorker
	 * checks can see the state before and after.
	 */
	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	// The bridge and the push service are called on threads of their own
	private fun onWorker(job: () -> Unit) = Thread(job).run { start(); join() }

	/**
	 * Acts only on the newest dialog, then idles so the click's handlers have run before the test
	 * asserts.
	 */
	private fun click(button: Int) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
		idle()
	}

	private fun dismiss() {
		ShadowAlertDialog.getLatestAlertDialog().cancel()
		idle()
	}

	/**
	 * Needs the activity, so it must come after start().
	 */
	private fun grantStorage() = shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

	@Test
	fun startLoadsFrontPageWithBridgeAndClients() {
		start()
		assertEquals("https://webapp.example/", page.lastLoadedUrl)
		assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
		assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
		assertTrue(page.webViewClient is GardenWebViewClient && page.webChromeClient is GardenWebChromeClient)
		assertNotNull(activity.findViewById(R.id.progressBar))
		assertEquals(0xFFFFFFFD.toInt(), page.backgroundColor)
	}

	@Test
	fun intentUrlOpensOnlyOnHostOverHttp() {
		// Only http or https on the expected host is kept: the ftp URL and the other host both
		// fall back to the https front page.
		start("http://webapp.example/review")
		assertEquals("http://webapp.example/review", page.lastLoadedUrl)
		start("https://other.example/review")
		assertEquals("https://webapp.example/", page.lastLoadedUrl)
		start("ftp://webapp.example/review")
		assertEquals("https://webapp.example/", page.lastLoadedUrl)
	}

	@Test
	fun pageReadyReportsDeviceSendsWaitingTokenAndRemovesSpinner() {
		start()
		// Fetched during startup but held back, because the page is not ready yet.
		assertNotNull(pushToken)
		bridge.created()
		// Only the latest script is kept, so this checks the ready call; the held token must be
		// cleared by then.
		assertEquals("created('${Build.MODEL}', 'Android ${Build.VERSION.RELEASE}', null)", page.lastEvaluatedJavascript)
		assertNull(pushToken)
		assertNull(activity.findViewById(R.id.progressBar))
	}

	@Test
	fun newTokenWaitsForPageThenGoesOnce() {
		start()
		val service = Robolectric.buildService(FCM::class.java).create().get()
		service.onNewToken("first")
		assertEquals("first", pushToken)
		// The token held from before the page was ready is consumed here.
		bridge.created()
		assertNull(pushToken)
		service.onNewToken("second")
		// Once the page is ready, a new token goes straight to the page instead of being held.
		assertEquals("pushToken('second', 'auth')", page.lastEvaluatedJavascript)
		assertNull(pushToken)
		// From another thread the script is posted to the main thread, so the page still shows the
		// old token until idle() runs the queue.
		onWorker { service.onNewToken("third") }
		assertEquals("pushToken('second', 'auth')", page.lastEvaluatedJavascript)
		idle()
		assertEquals("pushToken('third', 'auth')", page.lastEvaluatedJavascript)
	}

	@Test
	fun themeColoursWebViewAndIsStored() {
		start()
		bridge.theme("black")
		assertEquals(0xFF000000.toInt(), page.backgroundColor)
		assertEquals("black", activity.getSharedPreferences(HOST, Context.MODE_PRIVATE).getString("theme", null))
		// Zeroing the colour by hand shows whether the same theme again recolours: it must not,
		// because an unchanged theme is skipped.
		webView.setBackgroundColor(0)
		bridge.theme("black")
		assertEquals(0, page.backgroundColor)
		// A new activity starts from the stored theme instead of the default colour.
		start()
		assertEquals(0xFF000000.toInt(), page.backgroundColor)
		onWorker { bridge.theme("dark") }
		assertEquals(0xFF000000.toInt(), page.backgroundColor)
		idle()
		assertEquals(0xFF232424.toInt(), page.backgroundColor)
	}

	@Test
	fun darkAndUnknownThemesAreDark() {
		start()
		// Any theme but the ones handled falls back to the dark colour; the theme name is the
		// failure message.
		mapOf("dark" to 0xFF232424, "sepia" to 0xFF232424).forEach { (theme, colour) ->
			activity.updateTheme(theme)
			assertEquals(theme, colour.toInt(), page.backgroundColor)
		}
	}

	@Test
	fun copyPutsTextOnClipboard() {
		start()
		bridge.copy("漢字")
		val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		assertEquals("漢字", clipboard.primaryClip!!.getItemAt(0).text)
	}

	@Test
	fun typingReviewsSetsInputType() {
		start()
		bridge.typingReviews(true)
		// onCreateInputConnection fills in the EditorInfo it is given, so a fresh one shows
		// exactly what the view sets.
		val typing = EditorInfo().also { webView.onCreateInputConnection(it) }
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, typing.inputType)
		assertEquals(EditorInfo.IME_ACTION_GO, typing.imeOptions)
		bridge.typingReviews(false)
		val plain = EditorInfo().also { webView.onCreateInputConnection(it) }
		// Turning typing off must leave the input type as a default EditorInfo has it.
		assertEquals(EditorInfo().inputType, plain.inputType)
	}

	@Test
	fun wallpaperIsSavedToGallery() {
		start()
		grantStorage()
		// Encodes a 4×4 bitmap as PNG and then Base64, in the form the page sends it.
		val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		bridge.wallpaper("garden", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
		// single() also fails if the save inserted zero rows or more than one.
		val saved = shadowOf(activity.contentResolver).insertStatements.single().contentValues
		assertEquals("garden.png", saved.getAsString("_display_name"))
		assertEquals("Wallpaper saved to media gallery!", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun savingWithoutPermissionAsksForIt() {
		start()
		// Without the permission, neither call may write anything; both must ask for it instead.
		bridge.wallpaper("garden", "")
		bridge.file("reviews.json", "{}")
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
		assertEquals("Please enable external storage permissions to save your data.", ShadowToast.getTextOfLatestToast())
		assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
		// The sub-folder must not even be created.
		assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Kanji Garden").exists())
	}

	@Test
	fun fileIsSavedToDocuments() {
		start()
		grantStorage()
		bridge.file("reviews.json", "{\"kanji\":1}")
		val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Kanji Garden/reviews.json")
		assertEquals("{\"kanji\":1}", saved.readText())
		assertEquals("reviews.json saved to external storage!", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun fileIsNotSavedWhenFolderCantBeMade() {
		start()
		grantStorage()
		// The sub-folder's name links into a plain file, so it is missing and can't be made
		val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
		File(documents, "blocker").writeText("")
		Files.createSymbolicLink(File(documents, "Kanji Garden").toPath(), File(documents, "blocker/folder").toPath())
		bridge.file("reviews.json", "{}")
		assertEquals("External storage unavailable. Please remount and try again.", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun resumeSyncsOnlyOnceReady() {
		val controller = start()
		// Before the page is ready, resuming evaluates no script at all.
		controller.pause().resume()
		assertNull(page.lastEvaluatedJavascript)
		bridge.created()
		controller.pause().resume()
		assertEquals("sync()", page.lastEvaluatedJavascript)
	}

	@Test
	fun backGoesBackInPageElseToBackground() {
		start()
		// With history, back goes back inside the page and the task stays in front.
		page.setCanGoBack(true)
		activity.onBackPressed()
		assertEquals(1, page.goBackInvocations)
		assertFalse(shadowOf(activity).isTaskMovedToBack)
		page.setCanGoBack(false)
		activity.onBackPressed()
		assertTrue(shadowOf(activity).isTaskMovedToBack)
	}

	@Test
	fun linksOffHostOpenOutside() {
		start()
		val client = page.webViewClient
		// Same-host links return false, so the WebView loads them itself and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webapp.example/kanji")))
		assertNull(shadowOf(activity).nextStartedActivity)
		assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@webapp.example")))
		val mail = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_SENDTO, mail.action)
		// Masked so that other flags on the intent do not fail the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, mail.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
		assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
		val link = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, link.action)
		assertEquals("https://other.example/", link.dataString)
	}

	@Test
	fun alertShowsTitleAndMessageAndConfirms() {
		start()
		var confirmed = false
		// Records what the dialog settled on: confirm() gives true, and cancel() is seen through
		// wasCancelled.
		val result = JsResult { confirmed = it.result }
		// The message is split on blank lines: the first part becomes the title, the last the
		// message, and the middle part is dropped.
		assertTrue(page.webChromeClient.onJsAlert(webView, null, "Title\n\nMiddle\n\nMessage", result))
		val dialog = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals("Title", shadowOf(dialog).title)
		assertEquals("Message", shadowOf(dialog).message)
		click(AlertDialog.BUTTON_NEUTRAL)
		assertTrue(confirmed)
		page.webChromeClient.onJsAlert(webView, null, "Again", result)
		// Dismissing without a button cancels the result rather than confirming it.
		dismiss()
		assertTrue(shadowOf(result).wasCancelled())
	}

	@Test
	fun confirmHasOkAndCancel() {
		start()
		var confirmed = false
		val result = JsResult { confirmed = it.result }
		assertTrue(page.webChromeClient.onJsConfirm(webView, null, "Delete?", result))
		// In a confirm, the neutral button is Cancel and the positive button is OK.
		click(AlertDialog.BUTTON_NEUTRAL)
		assertTrue(shadowOf(result).wasCancelled())
		click(AlertDialog.BUTTON_POSITIVE)
		assertTrue(confirmed)
		val dismissed = JsResult {}
		page.webChromeClient.onJsConfirm(webView, null, "Delete?", dismissed)
		dismiss()
		assertTrue(shadowOf(dismissed).wasCancelled())
	}

	@Test
	fun nullDialogMessageCancels() {
		start()
		val result = JsResult {}
		// A null message shows no dialog and returns false, and the shared result is cancelled.
		assertFalse(page.webChromeClient.onJsAlert(webView, null, null, result))
		assertFalse(page.webChromeClient.onJsConfirm(webView, null, null, result))
		assertTrue(shadowOf(result).wasCancelled())
	}

}
