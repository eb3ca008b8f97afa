package ru.pellevik.shop

import android.print.PrintAttributes
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.pellevik.shop.Kiosk.enterPin
import ru.pellevik.shop.Kiosk.scripts
import ru.pellevik.shop.Kiosk.waitUntil
import ru.pellevik.shop.stubs.PrintManagerStandIn
import ru.pellevik.shop.stubs.PrinterStandIn
import ru.pellevik.shop.stubs.ShopServerStandIn
import ru.pellevik.shop.stubs.WebViewStandIn
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Jobs 7 and 8: printing a sheet from the page, on the network printer or through Android. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val shop = ShopServerStandIn()
    private val printer = PrinterStandIn()
    private val loopback = InetAddress.getLoopbackAddress()

    @Before
    fun reset() {
        PrintManagerStandIn.jobs.clear()
        WebViewStandIn.pageHeight = 1754
    }

    @After
    fun stop() {
        shop.close()
        printer.close()
    }

    private fun unlocked(rawPort: Int = printer.rawPort, ippPort: Int = printer.ippPort, mode: String = "ipp") =
        Kiosk.start(shop, rawPort = rawPort, ippPort = ippPort, mode = mode).apply { enterPin("888") }

    private fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("PellevikShop") as ShopJsBridge

    /** The (phase, message) pairs the page got through __shopPrintEvent. */
    private fun MainActivity.events() = scripts().filter { it.startsWith("window.__shopPrintEvent&&") }
        .map { JSONArray("[" + it.substringAfter("__shopPrintEvent(").removeSuffix(")") + "]") }
        .map { it.getString(0) to it.getString(1) }

    private fun MainActivity.printed(): List<String> {
        waitUntil { events().any { it.first == "ok" || it.first == "error" } }
        return events().map { it.first }
    }

    private fun closedPort() = ServerSocket(0, 1, loopback).use { it.localPort }

    @Test
    fun networkModeSendsThePjlWrappedPdfToTheRawPort() {
        WebViewStandIn.pageHeight = 2 * 1754 + 100
        val activity = unlocked()
        activity.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "render", "send", "ok"), activity.printed())
        assertTrue("/sheet" in shop.requested)
        assertEquals(1, printer.rawJobs.size)
        val job = String(printer.rawJobs[0], Charsets.ISO_8859_1)
        assertTrue(job.startsWith("\u001b%-12345X@PJL\r\n@PJL JOB NAME="))
        assertTrue("@PJL ENTER LANGUAGE=PDF\r\n%PDF-1.4\n" in job)
        assertTrue(job.endsWith("%%EOF\n\r\n\u001b%-12345X@PJL EOJ\r\n"))
        val pdf = job.substring(job.indexOf("%PDF-"), job.lastIndexOf("%%EOF") + 6).toByteArray(Charsets.ISO_8859_1)
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(3, doc.numberOfPages)
            val image = doc.getPage(2).resources.getXObject(COSName.getPDFName("Im0")) as PDImageXObject
            assertEquals(1240 to 1754, image.width to image.height)
        }
    }

    @Test
    fun failedSendsFallBackToIppThenToTheDialog() {
        val unreachable = unlocked(rawPort = closedPort())
        unreachable.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "send", "send", "ok"), unreachable.printed())
        assertTrue("send" to "Нет связи с 127.0.0.1 — Wi\u2011Fi цеха?" in unreachable.events())
        assertEquals(1, PrintManagerStandIn.jobs.size)

        // A raw port that answers the reachability probe and then goes away
        fun oneShotRawPort() = ServerSocket(0, 1, loopback).also { s -> thread { s.accept().close(); s.close() } }.localPort
        val viaIpp = unlocked(rawPort = oneShotRawPort())
        viaIpp.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "render", "send", "ok"), viaIpp.printed())
        assertEquals(0, printer.rawJobs.size)
        assertTrue(String(printer.ippJobs.single(), Charsets.ISO_8859_1).startsWith("%PDF-1.4"))

        val neither = unlocked(rawPort = oneShotRawPort(), ippPort = closedPort())
        neither.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "render", "send", "send", "ok"), neither.printed())
        assertEquals(2, PrintManagerStandIn.jobs.size)

        printer.ippStatus = 426
        val refused = unlocked(rawPort = oneShotRawPort())
        refused.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "render", "send", "send", "ok"), refused.printed())
        assertEquals(3, PrintManagerStandIn.jobs.size)
    }

    @Test
    fun emptyPathOrATimedOutRenderPrintsNothing() {
        val activity = unlocked()
        activity.bridge().printSheet(" ")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.no_url), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Pair<String, String>>(), activity.events())

        ServerSocket(0, 1, loopback).use { silent ->
            activity.bridge().printSheet("http://127.0.0.1:${silent.localPort}/sheet")
            assertEquals(listOf("start", "render", "error"), activity.printed())
            assertTrue(activity.events().last().second.startsWith("Лист не успел сформироваться"))
        }
        assertEquals(0, printer.rawJobs.size + printer.ippJobs.size)
    }

    @Test
    fun androidModeHandsThePageToThePrintDialogOnA4() {
        val activity = unlocked(mode = "android")
        activity.bridge().printSheet("/sheet")
        assertEquals(listOf("start", "ok"), activity.printed())
        activity.bridge().printSheetAndroid("/sheet")
        waitUntil { PrintManagerStandIn.jobs.size == 2 }
        for (job in PrintManagerStandIn.jobs) {
            assertEquals("Бланк цеха", job.name)
            assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.mediaSize)
        }
        assertEquals(listOf("start", "ok", "send", "ok"), activity.events().map { it.first })
        assertEquals(0, printer.rawJobs.size + printer.ippJobs.size)
    }
}
