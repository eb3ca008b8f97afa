package ru.pellevik.shop

import android.os.Looper
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.pellevik.shop.stubs.ShopServerStandIn
import ru.pellevik.shop.stubs.WebViewStandIn
import java.time.Duration

/** What the tests share: the app's start with its settings on the stand-ins, and waiting. */
object Kiosk {
    val app get() = RuntimeEnvironment.getApplication()

    fun start(server: ShopServerStandIn, host: String = "127.0.0.1", ippPort: Int = 631, rawPort: Int = 9100, mode: String = "ipp"): MainActivity {
        AppConfig.save(app, AppConfig(server.shopUrl, mode, host, ippPort, "/ipp/print", rawPort))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun MainActivity.enterPin(pin: String) {
        requireViewById<EditText>(R.id.gatePin).setText(pin)
        requireViewById<android.view.View>(R.id.gateOk).performClick()
    }

    fun MainActivity.scripts(): List<String> = Shadow.extract<WebViewStandIn>(webView).scripts

    /** Runs the main looper, its clock 100 ms a step, until [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
