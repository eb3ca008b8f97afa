/*
 * Runs a full-screen web shop in a WebView behind a PIN gate and, once it is unlocked, keeps
 * pulling the app back to the foreground. onCreate configures the WebView, its clients, download
 * handling and the PIN field, then shows the gate. submitGate checks the entered PIN against
 * AppConfig and either unlocks and loads the shop or runs a deferred admin action. The lifecycle
 * callbacks share the flags appUnlocked and adminExitArmed: when the unlocked app is left or loses
 * focus while not armed, a blocker view appears and a repeating task moves the task to the front.
 * Admin-approved actions arm the flag briefly, so opening settings or exiting does not trigger
 * that loop.
 */
package ru.pellevik.shop

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ru.pellevik.shop.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Posts on the main looper, so the loop can touch views and flags without synchronization.
     */
    private val returnHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the running loop so stopReturnLoop can remove it; null when no loop is active.
     */
    private var returnLoop: Runnable? = null
    private lateinit var binding: ActivityMainBinding
    /**
     * Non-null means the gate is asking for the admin PIN; submitGate uses this to decide which
     * PIN to compare.
     */
    private var pendingAdminAction: (() -> Unit)? = null
    /**
     * While true, onPause, onUserLeaveHint and focus loss neither show the blocker nor start the
     * loop; it is cleared 2000 ms after being set for settings, but exitAppDirect never clears it.
     */
    private var adminExitArmed = false
    /**
     * Set only by a correct APP_PIN in submitGate and reset by showAppGate; reloadShop, onResume
     * and the leave handlers do nothing while it is false.
     */
    private var appUnlocked = false

    /**
     * Exposes the bound WebView to code outside this class.
     */
    val webView: WebView get() = binding.webView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.app_name)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
        }
        WebView.setWebContentsDebuggingEnabled(true)
        // Page scripts reach the bridge object as window.PellevikShop; injectNativeFlag only fills
        // that name with an empty object where it is missing.
        binding.webView.addJavascriptInterface(ShopJsBridge(this), "PellevikShop")

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Shows the bar only for partial progress, so 0 and 100 both hide it.
                binding.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val u = request?.url?.toString().orEmpty()
                // A plain substring test, so ".apk" anywhere in the URL, query included, sends it
                // to the updater; returning true stops the WebView from loading it.
                if (u.contains(".apk") || u.contains("/api/shop/apk/download")) {
                    startApkDownload(u)
                    return true
                }
                return false
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progress.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                // Runs after every finished page, so each page the user reaches gets the native
                // marker.
                injectNativeFlag()
            }
        }

        binding.webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // Any one test marks a package; for example "shop.APK" matches because the suffix
            // check ignores case.
            val isApk = name.endsWith(".apk", true) ||
                mimeType?.contains("android.package") == true ||
                url.contains("/apk/")
            if (isApk) {
                startApkDownload(url)
            } else {
                Toast.makeText(this, "Скачивание: $name", Toast.LENGTH_SHORT).show()
                // Other files go to the system's downloads; only packages go to the updater.
                try {
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(
                        DownloadManager.Request(Uri.parse(url)).setMimeType(mimeType).setTitle(name)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    )
                } catch (e: Exception) {
                    // DownloadManager.Request rejects non-HTTP(S) URIs with an exception, which is
                    // caught here and shown as a toast.
                    Toast.makeText(this, "Не скачалось: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        binding.gateOk.setOnClickListener { submitGate() }
        // Either the keyboard's Done action or a hardware Enter key-down submits; returning true
        // consumes the event.
        binding.gatePin.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                submitGate()
                true
            } else false
        }

        // The empty listener still consumes taps, so they never reach the WebView under the
        // blocker.
        binding.leaveBlocker.setOnClickListener { /* не закрываем касанием вне формы */ }
        // Tapping this overlay dismisses the blocker, cancels the return loop and restores
        // immersive mode.
        binding.returnOverlay.setOnClickListener {
            binding.leaveBlocker.visibility = View.GONE
            stopReturnLoop()
            hideSystemUi()
            binding.webView.requestFocus()
        }
        // The gate starts visible, so nothing loads until APP_PIN is accepted.
        showAppGate()
    }

    /**
     * Drops any pending admin action as well, so the next submit is checked against APP_PIN.
     */
    private fun showAppGate() {
        appUnlocked = false
        pendingAdminAction = null
        binding.gateTitle.text = getString(R.string.gate_title)
        binding.gateHint.text = getString(R.string.gate_hint_app)
        binding.gatePin.setText("")
        binding.gateError.visibility = View.GONE
        binding.gateOverlay.visibility = View.VISIBLE
        binding.leaveBlocker.visibility = View.GONE
        binding.gatePin.requestFocus()
    }

    /**
     * Leaves appUnlocked unchanged; the overlay only covers the shop until the admin PIN is
     * entered.
     */
    private fun showAdminGate(then: () -> Unit) {
        pendingAdminAction = then
        binding.gateTitle.text = getString(R.string.admin_required)
        binding.gateHint.text = getString(R.string.gate_hint_admin)
        binding.gatePin.setText("")
        binding.gateError.visibility = View.GONE
        binding.gateOverlay.visibility = View.VISIBLE
        binding.gatePin.requestFocus()
    }

    private fun submitGate() {
        val pin = binding.gatePin.text?.toString()?.trim().orEmpty()
        // While an admin action is pending, only ADMIN_PIN is accepted.
        if (pendingAdminAction != null) {
            if (pin != AppConfig.ADMIN_PIN) {
                binding.gateError.text = getString(R.string.gate_wrong)
                binding.gateError.visibility = View.VISIBLE
                binding.gatePin.selectAll()
                return
            }
            // The field is cleared before the action runs, so the gate returns to APP_PIN mode
            // even if the action throws.
            val action = pendingAdminAction
            pendingAdminAction = null
            binding.gateOverlay.visibility = View.GONE
            // Armed before the action, so the pause or focus loss caused by starting settings or
            // finishing does not raise the blocker.
            adminExitArmed = true
            stopReturnLoop()
            binding.leaveBlocker.visibility = View.GONE
            action?.invoke()
            // After 2000 ms leaving the app again starts the return loop.
            binding.root.postDelayed({ adminExitArmed = false }, 2000)
            return
        }
        if (pin != AppConfig.APP_PIN) {
            binding.gateError.text = getString(R.string.gate_wrong)
            binding.gateError.visibility = View.VISIBLE
            binding.gatePin.selectAll()
            return
        }
        appUnlocked = true
        binding.gateOverlay.visibility = View.GONE
        hideSystemUi()
        // Must come after appUnlocked is set, because reloadShop returns early while locked.
        reloadShop()
    }

    /**
     * Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide again.
     */
    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Периодически возвращаем задачу приложения на передний план. */
    private fun startReturnLoop() {
        // Cancels any earlier loop first, so at most one runs.
        stopReturnLoop()
        var ticks = 0
        returnLoop = object : Runnable {
            override fun run() {
                // ticks is checked before it is incremented: runs with ticks 0 through 24 each
                // move the task, 25 moves in all, spread over 24 × 220 = 5280 ms.
                if (!appUnlocked || adminExitArmed || ticks > 24) {
                    stopReturnLoop()
                    return
                }
                try {
                    val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                    // Failures are ignored so the loop keeps retrying until its limit.
                    am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                } catch (_: Exception) {}
                ticks++
                returnHandler.postDelayed(this, 220)
            }
        }
        // The first move happens immediately, without the 220 ms delay.
        returnHandler.post(returnLoop!!)
    }

    private fun stopReturnLoop() {
        returnLoop?.let { returnHandler.removeCallbacks(it) }
        returnLoop = null
    }

    fun reloadShop() {
        // AppConfig is read again on each call, so a server URL changed in settings applies on the
        // next reload.
        if (!appUnlocked) return
        val url = AppConfig.load(this).serverUrl
        binding.webView.loadUrl(url)
    }

    /** Открытие настроек после ввода PIN администратора. */
    fun requestOpenSettings() {
        showAdminGate { openSettingsDirect() }
    }

    fun openSettingsDirect() {
        adminExitArmed = true
        stopReturnLoop()
        binding.leaveBlocker.visibility = View.GONE
        startActivity(Intent(this, SettingsActivity::class.java))
        binding.root.postDelayed({ adminExitArmed = false }, 2000)
    }

    /**
     * The flag is never reset here because the activity is finishing.
     */
    fun exitAppDirect() {
        adminExitArmed = true
        stopReturnLoop()
        binding.leaveBlocker.visibility = View.GONE
        finishAffinity()
    }

    /**
     * Marks the page as running inside the app and calls the page's __shopOnNativeReady hook if it
     * is defined; the result is discarded.
     */
    private fun injectNativeFlag() {
        binding.webView.evaluateJavascript(
            """(function(){
  window.__PELLEVIK_NATIVE__ = true;
  window.PellevikShop = window.PellevikShop || {};
  document.documentElement.classList.add('pellevik-native');
  if (window.__shopOnNativeReady) window.__shopOnNativeReady();
})();""",
            null
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Reload is ignored while locked, and both settings and exit require the admin PIN.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_reload -> {
            if (appUnlocked) reloadShop()
            true
        }
        R.id.action_settings -> {
            showAdminGate { openSettingsDirect() }
            true
        }
        R.id.action_exit -> {
            showAdminGate { exitAppDirect() }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (appUnlocked) {
            hideSystemUi()
            val wanted = AppConfig.load(this).serverUrl
            val current = binding.webView.url.orEmpty()
            // Reloads only when nothing is loaded or the configured entry changed, so navigation
            // inside the shop survives a return from settings.
            if (current.isBlank() || !sameShopEntry(current, wanted)) {
                binding.webView.loadUrl(wanted)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Configuration changes such as rotation are excluded so they do not start the loop.
        if (appUnlocked && !adminExitArmed && !isChangingConfigurations) {
            binding.leaveBlocker.visibility = View.VISIBLE
            startReturnLoop()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (!appUnlocked) return
        if (binding.gateOverlay.visibility == View.VISIBLE && pendingAdminAction == null) return
        // The first back press only dismisses the blocker.
        if (binding.leaveBlocker.visibility == View.VISIBLE) {
            binding.leaveBlocker.visibility = View.GONE
            stopReturnLoop()
            return
        }
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }
        // At the start of history, back is handed to the page's __shopBack if it exists; the
        // activity itself is never closed by back.
        binding.webView.evaluateJavascript(
            "window.__shopBack && window.__shopBack();",
            null
        )
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Fires when the user chooses to leave, e.g. with Home, before onPause.
        if (appUnlocked && !adminExitArmed) {
            binding.leaveBlocker.visibility = View.VISIBLE
            startReturnLoop()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus cancels the loop; losing it while unlocked and not armed starts it.
        if (hasFocus && appUnlocked) {
            hideSystemUi()
            stopReturnLoop()
            binding.leaveBlocker.visibility = View.GONE
        } else if (!hasFocus && appUnlocked && !adminExitArmed) {
            binding.leaveBlocker.visibility = View.VISIBLE
            startReturnLoop()
        }
    }

    override fun onDestroy() {
        // Removes the pending runnable so the handler stops posting after destroy.
        stopReturnLoop()
        super.onDestroy()
    }

    private fun startApkDownload(url: String) {
        if (url.isBlank()) return
        Toast.makeText(this, "Скачиваем обновление…", Toast.LENGTH_SHORT).show()
        // Without install permission the settings screen opens, but the download still proceeds.
        if (!ApkUpdater.canRequestInstall(this)) {
            Toast.makeText(this, "Разрешите установку из этого приложения", Toast.LENGTH_LONG).show()
            ApkUpdater.openUnknownSourcesSettings(this)
        }
        // The callback receives a Result; installation errors are caught separately and shown as a
        // toast.
        ApkUpdater.downloadApk(this, url) { result ->
            result.onSuccess { file ->
                try {
                    ApkUpdater.installApk(this, file)
                } catch (e: Exception) {
                    Toast.makeText(this, "Установка: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            result.onFailure {
                Toast.makeText(this, "Не скачалось: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun sameShopEntry(current: String, wanted: String): Boolean {
        fun norm(u: String) = u.trimEnd('/').lowercase()
        return norm(current).startsWith(norm(wanted).substringBefore('?')) ||
            norm(wanted).startsWith(norm(current).substringBefore('?'))
    }
}
