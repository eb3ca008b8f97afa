package ru.pellevik.shop

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 9: the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val saved = AppConfig("http://127.0.0.1:8080/shop", "android", "127.0.0.1", 8631, "/ipp/queue", 9101)

    private fun SettingsActivity.text(id: Int) = requireViewById<EditText>(id).text.toString()

    @Test
    fun showsTheSavedSettingsAndSavesTheEditedOnes() {
        AppConfig.save(Kiosk.app, saved)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(saved.serverUrl, activity.text(R.id.inputServerUrl))
        assertEquals("127.0.0.1", activity.text(R.id.inputPrinterHost))
        assertEquals("8631", activity.text(R.id.inputPrinterPort))
        assertEquals("/ipp/queue", activity.text(R.id.inputPrinterQueue))
        assertEquals(1, activity.requireViewById<Spinner>(R.id.spinnerPrinterMode).selectedItemPosition)

        activity.requireViewById<EditText>(R.id.inputServerUrl).setText(" http://127.0.0.1:9000/shop ")
        activity.requireViewById<Spinner>(R.id.spinnerPrinterMode).setSelection(0)
        activity.requireViewById<EditText>(R.id.inputPrinterPort).setText("порт")
        activity.requireViewById<View>(R.id.btnSave).performClick()
        assertEquals(AppConfig("http://127.0.0.1:9000/shop", "ipp", "127.0.0.1", 631, "/ipp/queue", 9100), AppConfig.load(Kiosk.app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankServerAndHostFallBackToTheDefaults() {
        AppConfig.save(Kiosk.app, saved)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.inputServerUrl).setText("  ")
        activity.requireViewById<EditText>(R.id.inputPrinterHost).setText("")
        activity.requireViewById<View>(R.id.btnSave).performClick()
        val loaded = AppConfig.load(Kiosk.app)
        assertEquals(AppConfig.DEFAULT_SERVER, loaded.serverUrl)
        assertEquals(AppConfig.DEFAULT_PRINTER_HOST, loaded.printerHost)
        assertEquals("android", loaded.printerMode)
    }
}
