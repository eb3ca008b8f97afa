/*
 * Renders a web page into an image-only multi-page PDF. An offscreen WebView sized to one sheet
 * loads the URL, a script hides elements with class no-print and removes margins, and then the
 * view is scrolled one sheet at a time, with each viewport drawn to a bitmap and compressed to
 * JPEG. A hand-written PDF writer turns the JPEGs into one image per page. All WebView work runs
 * on the main looper through one shared Handler, with fixed delays between steps, and a shared
 * completed flag plus a timeout make onDone fire at most once.
 */
package ru.pellevik.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * 1 PDF-страница = 1 экранный лист (A4), страницы кодируются в JPEG.
 */
object HtmlToPdf {
    /**
     * Pixel size of one sheet, reused as the PDF MediaBox. 1754/1240 is about 1.414, the A4 aspect
     * ratio.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    private const val JPEG_QUALITY = 82
    /**
     * Content taller than this many sheets is cut off after the eighth.
     */
    private const val MAX_PAGES = 8

    private val main = Handler(Looper.getMainLooper())
    private val ascii = Charsets.US_ASCII

    /**
     * Its returned height is ignored by the caller; capturePages measures the height again after a
     * further delay.
     */
    private const val PREP_JS =
        """(function(){
  document.querySelectorAll('.no-print').forEach(function(el){
    el.style.display='none';
  });
  var s=document.createElement('style');
  s.textContent='@page{size:A4;margin:0} html,body{margin:0!important;padding:0!important;background:#fff!important}';
  document.head.appendChild(s);
  var h=Math.max(
    document.body ? document.body.scrollHeight : 0,
    document.documentElement ? document.documentElement.scrollHeight : 0
  );
  return h || 0;
})();"""

    /**
     * onDone is always invoked on the main thread, either from a WebView callback or from the
     * timeout.
     */
    fun renderUrlAsync(
        activity: MainActivity,
        url: String,
        jobName: String = "pellevik-sheet",
        timeoutSec: Long = 45,
        onProgress: ((String) -> Unit)? = null,
        onDone: (Result<File>) -> Unit,
    ) {
        // The millisecond timestamp gives each call its own cache file; any leftover file with the
        // same name is removed first.
        val out = File(activity.cacheDir, "print-${System.currentTimeMillis()}.pdf")
        if (out.exists()) out.delete()

        // Shared by the timeout and complete; both run on the main looper, so plain vars are
        // enough.
        var completed = false
        var page: WebView? = null
        val timeout = Runnable {
            if (completed) return@Runnable
            completed = true
            page?.let(::destroyQuiet)
            onDone(Result.failure(IllegalStateException("Таймаут формирования листа (${timeoutSec} с)")))
        }
        // Converts seconds to milliseconds, so the default of 45 becomes 45000.
        main.postDelayed(timeout, timeoutSec * 1000)

        // This cancels the timeout but does not destroy the WebView; each caller does that itself.
        fun complete(result: Result<File>) {
            if (completed) return
            completed = true
            main.removeCallbacks(timeout)
            onDone(result)
        }

        main.post {
            try {
                onProgress?.invoke("render")
                // Built inside main.post because WebView must be created and driven on the UI
                // thread.
                val web = WebView(activity).apply {
                    settings.javaScriptEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                }
                page = web
                // EXACTLY specs pin the viewport to one sheet; they are reapplied before every
                // draw.
                val widthSpec = View.MeasureSpec.makeMeasureSpec(PAGE_W, View.MeasureSpec.EXACTLY)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(PAGE_H, View.MeasureSpec.EXACTLY)

                web.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        // Waits 500 ms after load before the prep script and another 280 ms after
                        // it before capturing.
                        main.postDelayed({
                            try {
                                web.evaluateJavascript(PREP_JS) {
                                    main.postDelayed({
                                        capturePages(
                                            web = web,
                                            widthSpec = widthSpec,
                                            heightSpec = heightSpec,
                                            outFile = out,
                                            complete = ::complete,
                                        )
                                    }, 280)
                                }
                            } catch (e: Exception) {
                                complete(Result.failure(e))
                                destroyQuiet(web)
                            }
                        }, 500)
                    }

                    override fun onReceivedError(
                        view: WebView,
                        errorCode: Int,
                        description: String,
                        failingUrl: String,
                    ) {
                        complete(Result.failure(IllegalStateException("WebView $errorCode: $description")))
                        destroyQuiet(web)
                    }
                }

                // Measuring and laying out before loading gives the unattached view a real size to
                // render into.
                web.measure(widthSpec, heightSpec)
                web.layout(0, 0, PAGE_W, PAGE_H)
                web.loadUrl(url)
            } catch (e: Exception) {
                complete(Result.failure(e))
            }
        }
    }

    private fun capturePages(
        web: WebView,
        widthSpec: Int,
        heightSpec: Int,
        outFile: File,
        complete: (Result<File>) -> Unit,
    ) {
        // Including PAGE_H in the max makes the reported height at least one sheet.
        web.evaluateJavascript(
            """(function(){
  return Math.max(
    document.body ? document.body.scrollHeight : 0,
    document.documentElement ? document.documentElement.scrollHeight : 0,
    $PAGE_H
  );
})();""",
        ) { heightStr ->
            val contentH = heightStr.parseJsNumber().coerceAtLeast(PAGE_H.toDouble()).toInt()
            // Example: a height of 4000 gives 4000/1754 ≈ 2.28, which ceil rounds to 3 pages; a
            // height of 20000 gives 12, which is capped to 8.
            val pageCount = min(
                MAX_PAGES,
                max(1, ceil(contentH.toDouble() / PAGE_H).toInt()),
            )
            val jpegPages = ArrayList<ByteArray>(pageCount)
            // Captures proceed one page at a time: each step schedules the next from its own
            // callback, so only one scroll and draw is in flight.
            fun captureAt(pageIndex: Int) {
                if (pageIndex >= pageCount) {
                    try {
                        writeBrotherPdf(jpegPages, PAGE_W, PAGE_H, outFile)
                        // A file under 64 bytes cannot hold even the header and trailer, so it is
                        // reported as a failure.
                        if (outFile.exists() && outFile.length() >= 64) {
                            complete(Result.success(outFile))
                        } else {
                            complete(Result.failure(IllegalStateException("PDF пустой")))
                        }
                    } catch (e: Exception) {
                        complete(Result.failure(e))
                    } finally {
                        // The WebView is destroyed whether writing succeeded or failed.
                        destroyQuiet(web)
                    }
                    return
                }
                // Page 2 scrolls to 2 × 1754 = 3508 pixels.
                val scrollY = pageIndex * PAGE_H
                web.evaluateJavascript("window.scrollTo(0, $scrollY); 1;") {
                    main.postDelayed({
                        try {
                            web.measure(widthSpec, heightSpec)
                            web.layout(0, 0, PAGE_W, PAGE_H)
                            val bitmap = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            // JPEG has no alpha, so a white base keeps transparent areas white
                            // instead of black.
                            canvas.drawColor(Color.WHITE)
                            web.draw(canvas)
                            val jpeg = bitmapToJpeg(bitmap)
                            // Frees the pixel memory before the next page allocates another
                            // full-size bitmap.
                            bitmap.recycle()
                            if (jpeg.isEmpty()) {
                                complete(Result.failure(IllegalStateException("JPEG пустой")))
                                destroyQuiet(web)
                                return@postDelayed
                            }
                            jpegPages += jpeg
                            captureAt(pageIndex + 1)
                        } catch (e: Exception) {
                            complete(Result.failure(e))
                            destroyQuiet(web)
                        }
                    }, 180)
                }
            }
            captureAt(0)
        }
    }

    /**
     * evaluateJavascript returns the number as text; null or non-numeric text falls back to one
     * sheet's height.
     */
    private fun String?.parseJsNumber(): Double =
        this?.trim()?.toDoubleOrNull() ?: PAGE_H.toDouble()

    /**
     * A failed compress yields an empty array, which the caller reports as an error.
     */
    private fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)) {
            return ByteArray(0)
        }
        return baos.toByteArray()
    }

    /** Минимальный PDF с DCTDecode-изображениями, по одному на страницу. */
    fun writeBrotherPdf(jpegPages: List<ByteArray>, pageW: Int, pageH: Int, outFile: File) {
        // Throws IllegalArgumentException when no pages are given.
        require(jpegPages.isNotEmpty()) { "нет страниц" }
        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()

        // Byte offset in the buffer, recorded before each object for the xref table.
        fun pos(): Int = out.size()
        fun writeStr(s: String) {
            out.write(s.toByteArray(ascii))
        }

        writeStr("%PDF-1.4\n")
        // A comment line of high-bit bytes, the usual PDF marker that the file holds binary data.
        out.write(byteArrayOf(0x25, 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 0x0A))

        // Objects must be written in ascending number order, because the xref emits the offsets in
        // the order they were recorded.
        fun writeObj(num: Int, body: ByteArray) {
            offsets += pos()
            writeStr("$num 0 obj\n")
            out.write(body)
            if (!body.endsWith('\n'.code.toByte())) writeStr("\n")
            writeStr("endobj\n")
        }

        val n = jpegPages.size
        // Page i uses objects 3+3i, 4+3i and 5+3i for page, content and image; with two pages the
        // kids are objects 3 and 6.
        val kids = IntArray(n) { i -> 3 + i * 3 }
        val kidsStr = kids.joinToString(" ") { "$it 0 R" }

        writeObj(1, "<< /Type /Catalog /Pages 2 0 R >>".toByteArray(ascii))
        writeObj(2, "<< /Type /Pages /Kids [$kidsStr] /Count $n >>".toByteArray(ascii))

        jpegPages.forEachIndexed { i, jpeg ->
            val pageNum = 3 + i * 3
            val imgNum = pageNum + 2
            val contentNum = pageNum + 1
            // The cm matrix scales the unit image square to the full page, and q/Q isolate that
            // transform.
            val content = "q\n${pageW} 0 0 ${pageH} 0 0 cm\n/Im0 Do\nQ\n".toByteArray(ascii)

            val pageDict =
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageW $pageH] " +
                    "/Contents $contentNum 0 R " +
                    "/Resources << /XObject << /Im0 $imgNum 0 R >> >> >>"
            writeObj(pageNum, pageDict.toByteArray(ascii))

            // Length counts only the drawing commands; those already end in a newline, so
            // endstream follows directly.
            val contentObj =
                "<< /Length ${content.size} >>\nstream\n".toByteArray(ascii) +
                    content +
                    "endstream".toByteArray(ascii)
            writeObj(contentNum, contentObj)

            val imgDict =
                "<< /Type /XObject /Subtype /Image /Width $pageW /Height $pageH " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                    "/Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n"
            // Written by hand rather than through writeObj so the raw JPEG bytes go straight into
            // the stream, with the offset still recorded first.
            offsets += pos()
            writeStr("$imgNum 0 obj\n")
            out.write(imgDict.toByteArray(ascii))
            out.write(jpeg)
            writeStr("\nendstream\nendobj\n")
        }

        // One free entry for object 0, plus the catalog, the pages node and three objects per
        // page; two pages give 9.
        val total = 2 + 3 * n + 1
        val xrefStart = pos()
        writeStr("xref\n0 ${total}\n")
        // Every xref entry is exactly 20 bytes, which is why each line ends in a space and a
        // newline.
        writeStr("0000000000 65535 f \n")
        offsets.forEach { off ->
            writeStr(String.format("%010d 00000 n \n", off))
        }
        writeStr("trailer\n<< /Size $total /Root 1 0 R >>\nstartxref\n$xrefStart\n%%EOF\n")

        // The whole PDF is built in memory and written to disk in one call.
        FileOutputStream(outFile).use { it.write(out.toByteArray()) }
    }

    private fun ByteArray.endsWith(b: Byte): Boolean = isNotEmpty() && last() == b

    /**
     * Errors from destroy are swallowed, so cleanup never replaces a result that has already been
     * reported.
     */
    private fun destroyQuiet(web: WebView) {
        try {
            web.destroy()
        } catch (_: Exception) {
        }
    }
}
