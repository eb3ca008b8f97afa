package ru.pellevik.shop

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import ru.pellevik.shop.Kiosk.enterPin
import ru.pellevik.shop.Kiosk.scripts
import ru.pellevik.shop.Kiosk.waitUntil
import ru.pellevik.shop.stubs.ShopServerStandIn
import java.time.Duration

/** Jobs 3 to 6: the action-bar menu, the kiosk hold, the shop page and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val shop = ShopServerStandIn()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = shop.close()

    private fun unlocked() = Kiosk.start(shop).apply {
        enterPin("888")
        waitUntil { scripts().isNotEmpty() }
    }

    private fun MainActivity.visible(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.menu(id: Int) {
        val menu = RoboMenu(this).also { onCreateOptionsMenu(it) }
        onOptionsItemSelected(menu.findItem(id))
    }

    private fun returnLoopRunning(): Boolean {
        looper.idle()
        return looper.nextScheduledTaskTime != Duration.ZERO
    }

    @Test
    fun menuReloadsAndAsksTheAdminPinForSettingsAndExit() {
        val locked = Kiosk.start(shop)
        locked.menu(R.id.action_reload)
        assertNull(locked.webView.url)

        val activity = unlocked()
        activity.menu(R.id.action_reload)
        waitUntil { shop.requested.count { it == "/shop" } == 2 }

        activity.menu(R.id.action_settings)
        assertEquals(activity.getString(R.string.admin_required), activity.requireViewById<TextView>(R.id.gateTitle).text.toString())
        activity.enterPin("888")
        assertEquals(activity.getString(R.string.gate_wrong), activity.requireViewById<TextView>(R.id.gateError).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.enterPin("4508")
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.menu(R.id.action_exit)
        assertFalse(activity.isFinishing)
        activity.enterPin("4508")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheUnlockedAppShowsTheBlockerUntilReturn() {
        val locked = Kiosk.launch(shop)
        locked.userLeaving()
        assertFalse(locked.get().visible(R.id.leaveBlocker))

        val controller = Kiosk.launch(shop)
        val activity = controller.get().apply { enterPin("888") }
        waitUntil { activity.scripts().isNotEmpty() }
        controller.userLeaving()
        assertTrue(activity.visible(R.id.leaveBlocker))
        assertTrue(returnLoopRunning())
        activity.requireViewById<View>(R.id.returnOverlay).performClick()
        assertFalse(activity.visible(R.id.leaveBlocker))
        assertFalse(returnLoopRunning())

        activity.openSettingsDirect()
        controller.userLeaving()
        assertFalse(activity.visible(R.id.leaveBlocker))
    }

    @Test
    fun backGoesBackInTheWebViewElseAsksThePage() {
        val activity = unlocked()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals("window.__shopBack && window.__shopBack();", activity.scripts().last())
        activity.webView.loadUrl(shop.origin + "/sheet")
        waitUntil { activity.webView.canGoBack() }
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
    }

    @Test
    fun resumeLoadsAChangedServerUrl() {
        val controller = Kiosk.launch(shop)
        controller.get().enterPin("888")
        val moved = "http://127.0.0.1:1/other"
        AppConfig.save(Kiosk.app, AppConfig.load(Kiosk.app).copy(serverUrl = moved))
        controller.pause().resume()
        assertEquals(moved, controller.get().webView.url)
    }

    @Test
    fun pageLoadShowsProgressAndInjectsTheNativeFlag() {
        val activity = Kiosk.start(shop)
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, shop.shopUrl, null)
        assertTrue(activity.visible(R.id.progress))
        client.onPageFinished(activity.webView, shop.shopUrl)
        assertFalse(activity.visible(R.id.progress))
        assertTrue("window.__PELLEVIK_NATIVE__ = true;" in activity.scripts().last())
    }

    @Test
    fun bridgeAnswersThePageAndChecksTheAdminPin() {
        val activity = unlocked()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("PellevikShop") as ShopJsBridge
        assertTrue(bridge.isNative())
        assertEquals(shop.origin, bridge.getServerOrigin())
        bridge.toast("Готово")
        assertEquals("Готово", ShadowToast.getTextOfLatestToast())

        bridge.openSettings()
        assertTrue(activity.visible(R.id.gateOverlay))
        assertEquals(activity.getString(R.string.admin_required), activity.requireViewById<TextView>(R.id.gateTitle).text.toString())

        assertEquals("wrong_pin", bridge.adminAction("888", "exit"))
        assertEquals("bad_action", bridge.adminAction("4508", "reboot"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        assertEquals("", bridge.adminAction("4508", "settings"))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("", bridge.adminAction(" 4508 ", "EXIT"))
        assertTrue(activity.isFinishing)
    }
}
