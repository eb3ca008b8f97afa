package ru.pellevik.shop

import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pellevik.shop.Kiosk.enterPin
import ru.pellevik.shop.stubs.ShopServerStandIn

/** Jobs 1 and 2: the start and the app PIN gate. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val shop = ShopServerStandIn()

    @After
    fun stop() = shop.close()

    @Test
    fun startsBehindTheAppPinGate() {
        val activity = Kiosk.start(shop)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar?.title)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.gateOverlay).visibility)
        assertEquals(activity.getString(R.string.gate_title), activity.requireViewById<TextView>(R.id.gateTitle).text.toString())
        assertNull(activity.webView.url)
    }

    @Test
    fun appPinByButtonOrKeyboardLoadsTheShop() {
        val byButton = Kiosk.start(shop)
        byButton.enterPin("888")
        assertEquals(View.GONE, byButton.requireViewById<View>(R.id.gateOverlay).visibility)
        assertEquals(shop.shopUrl, byButton.webView.url)

        val byKeyboard = Kiosk.start(shop)
        byKeyboard.requireViewById<EditText>(R.id.gatePin).apply { setText("888") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.GONE, byKeyboard.requireViewById<View>(R.id.gateOverlay).visibility)
        assertEquals(shop.shopUrl, byKeyboard.webView.url)
    }

    @Test
    fun wrongOrEmptyPinKeepsTheGate() {
        val activity = Kiosk.start(shop)
        for (pin in listOf("4508", "")) {
            activity.enterPin(pin)
            assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.gateOverlay).visibility)
            val error = activity.requireViewById<TextView>(R.id.gateError)
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(activity.getString(R.string.gate_wrong), error.text.toString())
            assertNull(activity.webView.url)
        }
    }
}
