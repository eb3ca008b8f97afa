/*
 * Exposes native actions to JavaScript in a WebView: server origin lookup, toasts, opening
 * settings, printing sheets and PIN-gated admin actions. JavaScript calls arrive off the UI
 * thread, so any UI or print work is posted through runOnUiThread. Both print methods share one
 * URL step: a path starting with "/" gets the server origin taken from AppConfig's serverUrl as
 * its prefix.
 */
package ru.pellevik.shop

import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast

/** API для JS: isNative(), getServerOrigin(), printSheet(path) */
class ShopJsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun isNative(): Boolean = true

    @JavascriptInterface
    fun getServerOrigin(): String {
        val url = AppConfig.load(activity).serverUrl
        return try {
            val u = Uri.parse(url)
            "${u.scheme}://${u.authority}"
        } catch (_: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun printSheet(pathOrUrl: String?) {
        var url = pathOrUrl?.trim() ?: ""
        if (url.isEmpty()) {
            activity.runOnUiThread {
                Toast.makeText(activity, R.string.no_url, Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                // When the origin comes back blank, it is rebuilt straight from serverUrl without
                // the try/catch.
                val base = getServerOrigin().takeIf { it.isNotBlank() } ?: run {
                    val u = Uri.parse(AppConfig.load(activity).serverUrl)
                    "${u.scheme}://${u.authority}"
                }
                url = base + url
            }
        }
        activity.runOnUiThread { NetworkPrintHelper.printHtmlUrl(activity, url) }
    }

    @JavascriptInterface
    fun toast(message: String?) {
        activity.runOnUiThread {
            Toast.makeText(activity, message ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun openSettings() {
        activity.runOnUiThread { activity.requestOpenSettings() }
    }

    /**
     * Печать URL листа через системный диалог печати Android с автозапуском.
     */
    @JavascriptInterface
    fun printSheetAndroid(pathOrUrl: String?) {
        var url = pathOrUrl?.trim() ?: ""
        // Empty input returns silently here, unlike printSheet, which shows a toast.
        if (url.isEmpty()) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                val base = getServerOrigin().takeIf { it.isNotBlank() } ?: run {
                    val u = Uri.parse(AppConfig.load(activity).serverUrl)
                    "${u.scheme}://${u.authority}"
                }
                url = base + url
            }
        }
        activity.runOnUiThread {
            NetworkPrintHelper.printViaAndroidDialog(
                activity,
                url,
                "Бланк цеха",
                true
            )
        }
    }

    /**
     * @return "" при успехе, "wrong_pin" при неверном PIN, "bad_action" при неизвестном действии
     */
    @JavascriptInterface
    fun adminAction(pin: String?, action: String?): String {
        // The PIN is trimmed before comparison, and a null PIN fails. The action is trimmed and
        // lowercased, so " Exit " matches. The "" result returns before the posted UI action has
        // run.
        if (pin?.trim() != AppConfig.ADMIN_PIN) return "wrong_pin"
        when (action?.trim()?.lowercase()) {
            "settings" -> activity.runOnUiThread { activity.openSettingsDirect() }
            "exit" -> activity.runOnUiThread { activity.exitAppDirect() }
            else -> return "bad_action"
        }
        return ""
    }
}
