package ru.pellevik.shop.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Stand-in for the browser engine, which Robolectric does not have (a renderer is the host's part).
 * A shadow of WebView that fetches each http page it is told to load and then reports the load to
 * the WebViewClient, the WebChromeClient and its history (or the connection error), answers the
 * page's scripts as a white page [pageHeight] pixels high would (scroll height, scrollTo), keeps
 * every script it runs in [scripts], and gives the print framework an empty document adapter.
 */
@Implements(WebView::class)
class WebViewStandIn : ShadowWebView() {
    val scripts: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val main = Handler(Looper.getMainLooper())
    private val view get() = realView as WebView

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        if (!url.startsWith("http")) return finishLoad(url)
        thread(isDaemon = true) {
            val error = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 60000
                conn.inputStream.use { it.readBytes() }
                null
            } catch (e: Exception) {
                e
            }
            main.post {
                if (error == null) finishLoad(url)
                else @Suppress("DEPRECATION") webViewClient?.onReceivedError(view, WebViewClient.ERROR_CONNECT, "$error", url)
            }
        }
    }

    private fun finishLoad(url: String) {
        pushEntryToHistory(url)
        webViewClient?.onPageStarted(view, url, null)
        webChromeClient?.onProgressChanged(view, 100)
        webViewClient?.onPageFinished(view, url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        val answer = when {
            "scrollHeight" in script -> "$pageHeight"
            "scrollTo" in script -> "1"
            else -> "null"
        }
        if (callback != null) main.post { callback.onReceiveValue(answer) }
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
        object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?,
            ) = Unit

            override fun onWrite(
                pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?, callback: WriteResultCallback?,
            ) = Unit
        }

    companion object {
        /** Height in CSS pixels of every page this engine shows. */
        @JvmStatic
        var pageHeight = 1754
    }
}
