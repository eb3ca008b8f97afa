package ru.pellevik.shop

import android.os.Looper
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import ru.pellevik.shop.stubs.ShopServerStandIn
import ru.pellevik.shop.stubs.WebViewStandIn
import java.time.Duration

/** What the tests share: the app's start with its settings on the stand-ins, and waiting. */
object Kiosk {
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(server: ShopServerStandIn, ippPort: Int = 631, rawPort: Int = 9100, mode: String = "ipp"): ActivityController<MainActivity> {
        AppConfig.save(app, AppConfig(server.shopUrl, mode, "127.0.0.1", ippPort, "/ipp/print", rawPort))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun start(server: ShopServerStandIn, ippPort: Int = 631, rawPort: Int = 9100, mode: String = "ipp"): MainActivity =
        launch(server, ippPort, rawPort, mode).get()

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
