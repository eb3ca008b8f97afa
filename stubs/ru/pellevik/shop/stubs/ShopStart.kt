package ru.pellevik.shop.stubs

import android.os.Looper
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.pellevik.shop.AppConfig
import ru.pellevik.shop.MainActivity
import ru.pellevik.shop.R
import java.time.Duration

/**
 * The app's start on this machine (README: `mvn -q test -Dtest=ShopStart`): Robolectric plays
 * Android. Starts the shop server and printer stand-ins, points the settings at them, opens
 * MainActivity as the launcher does, enters the app PIN given as -Dpin (888 by default) and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShopStart {
    @Test
    fun start() {
        ShopServerStandIn().use { shop ->
            PrinterStandIn().use { printer ->
                val app = RuntimeEnvironment.getApplication()
                AppConfig.save(app, AppConfig(shop.shopUrl, AppConfig.MODE_IPP, "127.0.0.1", printer.ippPort, printer.queue, printer.rawPort))
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                println("Started: ${activity.supportActionBar?.title}")
                println("Gate: ${activity.requireViewById<android.widget.TextView>(R.id.gateTitle).text}")
                activity.requireViewById<EditText>(R.id.gatePin).setText(System.getProperty("pin", "888"))
                activity.requireViewById<android.view.View>(R.id.gateOk).performClick()
                val engine = Shadow.extract<WebViewStandIn>(activity.webView)
                repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
                println("Shop page: ${activity.webView.url ?: "not loaded (gate still shown)"}")
                println("Native flag injected: ${engine.scripts.any { "__PELLEVIK_NATIVE__" in it }}")
            }
        }
    }
}
