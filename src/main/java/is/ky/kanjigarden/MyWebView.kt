/*
 * Subclasses WebView only to change the keyboard it requests: while the page reports review
 * typing, each new input connection asks for visible-password text with a Go action.
 */
package `is`.ky.kanjigarden

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

/**
 * Extends the WebView so we can access EditorInfo and set the inputType while typing reviews.
 */
class MyWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): WebView(context, attrs, defStyleAttr) {

	override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
		// The superclass fills outAttrs first, so the values set below replace what the page's
		// field requested.
		val connection = super.onCreateInputConnection(outAttrs)
		if (isTypingReviews) {
			// A visible-password field usually gets no suggestions or autocorrect, which suits
			// typed answers.
			outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			outAttrs.imeOptions = EditorInfo.IME_ACTION_GO
		}
		return connection
	}

}
