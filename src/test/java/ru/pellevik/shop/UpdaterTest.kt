package ru.pellevik.shop

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import ru.pellevik.shop.Kiosk.enterPin
import ru.pellevik.shop.Kiosk.waitUntil
import ru.pellevik.shop.stubs.ShopServerStandIn
import java.io.File

/** Jobs 10 and 11 (and job 5's APK links): update check, install and rollback. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val apk = "new apk".toByteArray()
    private val rollback = "rollback apk".toByteArray()
    private val servers = mutableListOf<ShopServerStandIn>()

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider caches its roots statically, and each test has a new data folder.
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
    }

    @After
    fun stop() = servers.forEach { it.close() }

    private fun server(apk: ByteArray?, code: Long = 2, name: String = "1.1", notes: String = "") =
        ShopServerStandIn(apk, code, name, notes, rollback).also { servers += it }

    private fun settings(serverUrl: String): ActivityController<SettingsActivity> {
        AppConfig.save(Kiosk.app, AppConfig.load(Kiosk.app).copy(serverUrl = serverUrl))
        return Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    private fun SettingsActivity.status() = requireViewById<TextView>(R.id.textUpdateStatus).text.toString()

    private fun SettingsActivity.checkUpdate(): String {
        requireViewById<View>(R.id.btnCheckUpdate).performClick()
        waitUntil { status() != getString(R.string.update_checking) }
        return status()
    }

    private fun allowInstalls(allowed: Boolean = true) = shadowOf(Kiosk.app.packageManager).setCanRequestPackageInstalls(allowed)

    private fun waitForInstaller(activity: android.app.Activity): Intent {
        var started: Intent? = null
        waitUntil { started = shadowOf(activity).nextStartedActivity; started?.action == Intent.ACTION_VIEW }
        return started!!
    }

    private fun downloaded(intent: Intent): ByteArray {
        assertEquals(Uri.parse("content://ru.pellevik.shop.fileprovider/apk/pellevik-shop.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return File(Kiosk.app.cacheDir, "apk/pellevik-shop.apk").readBytes()
    }

    @Test
    fun checkUpdateOffersANewerApk() {
        val activity = settings(server(apk, notes = "Печать быстрее").shopUrl).get()
        assertEquals("Версия: 1.0 (code 1)", activity.requireViewById<TextView>(R.id.textAppVersion).text.toString())
        assertEquals(activity.getString(R.string.update_available, "1.1", 2L) + "\nПечать быстрее", activity.checkUpdate())
        assertTrue(activity.requireViewById<Button>(R.id.btnInstallUpdate).isEnabled)
    }

    @Test
    fun checkUpdateSaysLatestNoApkOrError() {
        val latest = settings(server(apk, code = 1, name = "1.0").shopUrl).get()
        assertTrue(latest.checkUpdate().startsWith(latest.getString(R.string.update_latest) + " · сервер 1.0 (code 1)"))
        assertEquals("Переустановить 1.0", latest.requireViewById<Button>(R.id.btnInstallUpdate).text.toString())
        assertTrue(latest.requireViewById<Button>(R.id.btnInstallUpdate).isEnabled)

        val noApk = settings(server(null).shopUrl).get()
        assertEquals("На сервере нет файла APK — сначала выложите сборку.", noApk.checkUpdate())
        assertTrue(!noApk.requireViewById<Button>(R.id.btnInstallUpdate).isEnabled)

        val down = server(apk).also { it.close() }
        val error = settings(down.shopUrl).get()
        assertTrue(error.checkUpdate().startsWith("Ошибка проверки: "))
    }

    @Test
    fun installHandsTheDownloadedApkToTheInstaller() {
        allowInstalls()
        val activity = settings(server(apk).shopUrl).get()
        activity.checkUpdate()
        activity.requireViewById<View>(R.id.btnInstallUpdate).performClick()
        assertArrayEquals(apk, downloaded(waitForInstaller(activity)))
    }

    @Test
    fun withoutPermissionTheDownloadWaitsForTheUnknownSourcesSetting() {
        allowInstalls(false)
        val controller = settings(server(apk).shopUrl)
        val activity = controller.get()
        activity.checkUpdate()
        activity.requireViewById<View>(R.id.btnInstallUpdate).performClick()
        val setting = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals(Uri.parse("package:ru.pellevik.shop"), setting.data)

        allowInstalls()
        controller.pause().resume()
        assertArrayEquals(apk, downloaded(waitForInstaller(activity)))
    }

    @Test
    fun rollbackWithoutMetaTakesTheServersRollbackApk() {
        allowInstalls()
        val activity = settings(server(apk).shopUrl).get()
        activity.requireViewById<View>(R.id.btnInstallRollback).performClick()
        assertArrayEquals(rollback, downloaded(waitForInstaller(activity)))
    }

    @Test
    fun apkLinkInTheShopPageDownloadsAndInstalls() {
        allowInstalls()
        val shop = server(apk)
        val activity = Kiosk.start(shop)
        activity.enterPin("888")
        val link = Uri.parse("${shop.origin}/api/shop/apk/download")
        val request = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request))
        assertArrayEquals(apk, downloaded(waitForInstaller(activity)))

        val document = "${shop.origin}/sheet"
        shadowOf(activity.webView).downloadListener.onDownloadStart(document, "", "attachment; filename=sheet.pdf", "application/pdf", 0)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse(document), shadowOf(downloads.getRequest(0)).uri)
    }
}
