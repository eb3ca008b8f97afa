/*
 * Passes phase, message and seconds to the page's window.__shopPrintEvent on the UI thread,
 * quoting strings as JSON literals; nothing runs if undefined.
 */
package ru.pellevik.shop

import org.json.JSONObject

object PrintProgress {
    fun notify(activity: MainActivity, phase: String, message: String, seconds: Int = 0) {
        val p = JSONObject.quote(phase)
        val m = JSONObject.quote(message)
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "window.__shopPrintEvent&&window.__shopPrintEvent($p,$m,$seconds)",
                null,
            )
        }
    }
}
