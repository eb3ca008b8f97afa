/*
 * Prints a web page either through the Android print dialog or by sending a PDF straight to a
 * network printer, depending on the saved printer mode. In network mode it first probes the
 * printer's raw port, then renders the page to PDF. It sends the PDF over the raw socket wrapped
 * in PJL, and falls back to an HTTP POST. If the probe fails, or both sends fail, it opens the
 * Android dialog instead. Each stage reports progress to the page through PrintProgress, with
 * seconds counted from the start of the job; network I/O runs on background threads and WebView
 * work on the UI thread.
 */
package ru.pellevik.shop

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

object NetworkPrintHelper {
    /**
     * Connect timeout in milliseconds, shared by the reachability probe, the raw send and the HTTP
     * send.
     */
    private const val CONNECT_MS = 3000
    /**
     * Read timeout for the HTTP POST; waiting for the printer's status code counts against it.
     */
    private const val IPP_READ_MS = 8000

    fun printHtmlUrl(
        activity: MainActivity,
        absoluteUrl: String,
        title: String = "Бланк цеха",
    ) {
        val cfg = AppConfig.load(activity)
        // Only MODE_ANDROID goes to the system dialog; any other mode value takes the network
        // path.
        if (cfg.printerMode == AppConfig.MODE_ANDROID) {
            printViaAndroidDialog(activity, absoluteUrl, title, fallback = false)
        } else {
            printViaNetworkPdf(activity, absoluteUrl, title, cfg)
        }
    }

    fun printViaAndroidDialog(
        activity: MainActivity,
        url: String,
        title: String,
        fallback: Boolean = false,
    ) {
        // The fallback flag only changes the wording of the progress messages, so the user learns
        // the printer could not be used.
        if (fallback) {
            PrintProgress.notify(activity, "send", "Принтер недоступен — открываем системную печать…")
        } else {
            PrintProgress.notify(activity, "start", "Открываем печать…")
        }
        // The WebView is created and driven on the UI thread, so this method may also be called
        // from a background thread, as the network path does.
        activity.runOnUiThread {
            val wv = WebView(activity)
            wv.settings.javaScriptEnabled = true
            wv.webViewClient = object : WebViewClient() {
                // Printing starts only after the page has loaded, so the adapter captures the
                // finished document; the dialog is preset to colour A4 and the user still picks
                // the printer.
                override fun onPageFinished(view: WebView, loadedUrl: String) {
                    try {
                        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val adapter = wv.createPrintDocumentAdapter(title)
                        pm.print(
                            title,
                            adapter,
                            PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                .build(),
                        )
                        PrintProgress.notify(
                            activity,
                            "ok",
                            if (fallback) "Нажмите «Печать» в окне Android" else "Выберите принтер в окне системы",
                        )
                    } catch (_: Exception) {
                        // A failure here ends as an error event with no further fallback.
                        PrintProgress.notify(activity, "error", "Не удалось открыть печать")
                    }
                }
            }
            wv.loadUrl(url)
        }
    }

    private fun printViaNetworkPdf(
        activity: MainActivity,
        pageUrl: String,
        title: String,
        cfg: AppConfig,
    ) {
        // Without a host there is nothing to probe or send to, so the job stops before any thread
        // starts.
        if (cfg.printerHost.isBlank()) {
            PrintProgress.notify(activity, "error", "Принтер не настроен. Сообщите администратору.")
            return
        }
        val startedMs = System.currentTimeMillis()
        // Whole seconds since the job started, e.g. 2500 ms gives 2; it never goes negative if the
        // clock moves back.
        fun elapsed(): Int = ((System.currentTimeMillis() - startedMs) / 1000).toInt().coerceAtLeast(0)
        PrintProgress.notify(activity, "start", "Готовим бланк к печати…")

        // Sockets may not be opened on the UI thread, where the page's bridge hands the job over.
        thread {
            // The probe uses the raw port raised to at least the default, e.g. a stored 0 becomes
            // DEFAULT_PRINTER_RAW_PORT. If no connection is made within CONNECT_MS, no PDF is
            // rendered and the system dialog opens instead.
            if (!canReachPrinter(cfg.printerHost, cfg.printerRawPort.coerceAtLeast(AppConfig.DEFAULT_PRINTER_RAW_PORT), CONNECT_MS)) {
                PrintProgress.notify(
                    activity,
                    "send",
                    "Нет связи с ${cfg.printerHost} — Wi\u2011Fi цеха?",
                    elapsed(),
                )
                printViaAndroidDialog(activity, pageUrl, title, fallback = true)
                return@thread
            }

            // A render failure only reports an error, with a retry hint when its message contains
            // Таймаут, and does not fall back to the dialog.
            HtmlToPdf.renderUrlAsync(
                activity,
                pageUrl,
                title,
                onProgress = { phase ->
                    if (phase == "render") {
                        PrintProgress.notify(activity, "render", "Формируем лист…", elapsed())
                    }
                },
                onDone = { pdfResult ->
                    pdfResult.fold(
                        onSuccess = { pdf ->
                            PrintProgress.notify(activity, "send", "Отправляем на принтер…", elapsed())
                            thread {
                                // Blocking I/O runs on its own thread; the PDF is read fully into
                                // memory so both attempts send the same bytes.
                                try {
                                    val bytes = pdf.readBytes()
                                    var sent = false
                                    var lastErr: Exception? = null
                                    // Raw port first, IPP over HTTP as a second attempt
                                    try {
                                        sendBrotherRawPdf(
                                            cfg.printerHost,
                                            cfg.printerRawPort.coerceAtLeast(AppConfig.DEFAULT_PRINTER_RAW_PORT),
                                            bytes,
                                            title,
                                        )
                                        sent = true
                                    } catch (e: Exception) {
                                        lastErr = e
                                    }
                                    if (!sent) {
                                        try {
                                            sendHttpPdf(cfg, bytes)
                                            sent = true
                                        } catch (e: Exception) {
                                            lastErr = e
                                        }
                                    }
                                    // Both attempts failed, so the last error is rethrown into the
                                    // catch below; the IllegalStateException only covers a null
                                    // lastErr.
                                    if (!sent) throw lastErr ?: IllegalStateException("принтер не ответил")
                                    PrintProgress.notify(
                                        activity,
                                        "ok",
                                        "Отправлено на печать · ${AppConfig.DEFAULT_PRINTER_NAME}",
                                        elapsed(),
                                    )
                                } catch (_: Exception) {
                                    // Any send failure, including reading the PDF, ends in the
                                    // system dialog, opened from the UI thread.
                                    activity.runOnUiThread {
                                        printViaAndroidDialog(activity, pageUrl, title, fallback = true)
                                    }
                                } finally {
                                    // The PDF is deleted whether sending worked or not; a failed
                                    // delete is ignored.
                                    try { pdf.delete() } catch (_: Exception) {}
                                }
                            }
                        },
                        onFailure = { err ->
                            val hint = if (err.message?.contains("Таймаут", ignoreCase = true) == true) {
                                "Лист не успел сформироваться. Проверьте интернет и попробуйте снова."
                            } else {
                                "Не удалось сформировать лист: ${err.message ?: "ошибка"}"
                            }
                            PrintProgress.notify(activity, "error", hint, elapsed())
                        },
                    )
                },
            )
        }
    }

    /**
     * Opens and at once closes a TCP connection; any exception, such as an unknown host or a
     * timeout, counts as unreachable.
     */
    private fun canReachPrinter(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
                true
            }
        } catch (_: Exception) {
            false
        }

    // Wraps the PDF in a PJL job so the printer switches to its PDF interpreter
    private fun wrapPdfBrotherPjl(pdf: ByteArray, jobName: String): ByteArray {
        // Double quotes become single quotes so the quoted NAME value stays closed, and the name
        // is cut to 48 chars. US-ASCII encoding turns Cyrillic letters into '?', so the default
        // title arrives as ????? ????.
        val safeName = jobName.replace("\"", "'").take(48)
        val header = buildString {
            append("\u001b%-12345X@PJL\r\n")
            append("@PJL JOB NAME=\"$safeName\"\r\n")
            append("@PJL ENTER LANGUAGE=PDF\r\n")
        }.toByteArray(Charsets.US_ASCII)
        val footer = "\r\n\u001b%-12345X@PJL EOJ\r\n".toByteArray(Charsets.US_ASCII)
        // The PDF bytes pass unchanged between the PJL header and the end-of-job footer.
        return header + pdf + footer
    }

    private fun sendBrotherRawPdf(host: String, port: Int, pdf: ByteArray, jobName: String) {
        sendRawBytes(host, port, wrapPdfBrotherPjl(pdf, jobName))
    }

    /**
     * Writes the payload over a plain TCP connection and reads no reply; closing the output stream
     * also closes the socket.
     */
    private fun sendRawBytes(host: String, port: Int, payload: ByteArray) {
        Socket().use { s ->
            s.soTimeout = 10000
            s.connect(InetSocketAddress(host, port), CONNECT_MS)
            s.getOutputStream().use { out ->
                out.write(payload)
                out.flush()
            }
        }
    }

    private fun sendHttpPdf(cfg: AppConfig, pdf: ByteArray) {
        val path = if (cfg.printerQueue.isNotBlank()) cfg.printerQueue else AppConfig.DEFAULT_PRINTER_QUEUE
        val url = URL("http://${cfg.printerHost}:${cfg.printerPort}$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_MS
            readTimeout = IPP_READ_MS
            setRequestProperty("Content-Type", "application/pdf")
            setRequestProperty("Content-Length", pdf.size.toString())
        }
        // disconnect runs even when writing or reading the status throws; the exception still
        // reaches the caller's fallback.
        val code = try {
            conn.outputStream.use { it.write(pdf); it.flush() }
            conn.responseCode
        } finally {
            conn.disconnect()
        }
        // Any status outside 2xx counts as failure, e.g. 404 throws IPP HTTP 404.
        if (code !in 200..299) throw IllegalStateException("IPP HTTP $code")
    }
}
