/*
 * Lets the user edit the server address and printer settings kept by AppConfig, and check for,
 * download and install an app update or a rollback APK. onCreate fills the fields from the saved
 * config and wires the buttons. Save builds a new AppConfig from the fields, stores it and closes
 * with RESULT_OK. The update check runs on a background thread and leaves its result in
 * pendingUpdate, which the install and rollback buttons read. When package installs are not
 * allowed, the URL waits in installUrl and onResume retries it after the user returns from system
 * settings.
 */
package ru.pellevik.shop

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ru.pellevik.shop.databinding.ActivitySettingsBinding
import kotlin.concurrent.thread

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Order must match the spinner entries: index 0 is the IPP mode and index 1 is the Android
     * mode.
     */
    private val modes = listOf(AppConfig.MODE_IPP, AppConfig.MODE_ANDROID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.settings)

        binding.spinnerPrinterMode.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                "Сеть Brother — одно нажатие (рекомендуется)",
                "Системная печать Android (админ / запасной)",
            ),
        )

        val cfg = AppConfig.load(this)
        binding.inputServerUrl.setText(cfg.serverUrl)
        binding.inputPrinterHost.setText(cfg.printerHost)
        binding.inputPrinterPort.setText(cfg.printerPort.toString())
        binding.inputPrinterQueue.setText(cfg.printerQueue)
        // Any saved mode other than MODE_ANDROID, including an unknown one, selects index 0.
        binding.spinnerPrinterMode.setSelection(if (cfg.printerMode == AppConfig.MODE_ANDROID) 1 else 0)

        val current = ApkUpdater.currentVersionName(this)
        val code = ApkUpdater.currentVersionCode(this)
        binding.textAppVersion.text = "Версия: $current (code $code)"

        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        binding.btnInstallUpdate.setOnClickListener {
            pendingUpdate?.apkUrl?.let { url ->
                downloadAndInstall(url, isRollback = false)
            }
        }
        binding.btnInstallRollback.setOnClickListener {
            // Uses the rollback URL from the last update check if it is not blank. Otherwise it
            // builds one from the origin of the server field, or of the default server when the
            // field is blank, plus a fixed APK path.
            val url = pendingUpdate?.rollbackUrl?.takeIf { it.isNotBlank() }
                ?: ApkUpdater.apiOrigin(binding.inputServerUrl.text?.toString().orEmpty()
                    .ifBlank { "https://server.example/shop" }).let { "$it/static/apk/pellevik-shop-rollback.apk" }
            downloadAndInstall(url, isRollback = true)
        }
        binding.btnSave.setOnClickListener {
            // An empty or non-numeric entry such as "abc" falls back to DEFAULT_PRINTER_PORT.
            val port = binding.inputPrinterPort.text?.toString()?.toIntOrNull() ?: AppConfig.DEFAULT_PRINTER_PORT
            val modeIndex = binding.spinnerPrinterMode.selectedItemPosition
            // selectedItemPosition can be -1 when nothing is selected, and getOrElse maps that to
            // MODE_IPP.
            val modeKey = modes.getOrElse(modeIndex) { AppConfig.MODE_IPP }
            val next = AppConfig(
                serverUrl = binding.inputServerUrl.text?.toString().orEmpty(),
                printerMode = modeKey,
                printerHost = binding.inputPrinterHost.text?.toString().orEmpty(),
                printerPort = port,
                printerQueue = binding.inputPrinterQueue.text?.toString().orEmpty(),
                printerRawPort = AppConfig.DEFAULT_PRINTER_RAW_PORT,
            )
            AppConfig.save(this, next)
            Toast.makeText(
                this,
                "Сохранено. Планшет должен быть в Wi‑Fi 192.168.1.x (не только Tailscale).",
                Toast.LENGTH_LONG,
            ).show()
            // Tells the calling activity that the settings were saved.
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Set by each successful update check, even when the server has no APK, and kept unchanged
     * when a check fails.
     */
    private var pendingUpdate: ApkUpdateInfo? = null
    /**
     * URL of a download postponed until the install permission is granted.
     */
    private var installUrl: String? = null

    private fun checkUpdate() {
        binding.textUpdateStatus.text = getString(R.string.update_checking)
        binding.btnInstallUpdate.isEnabled = false
        val server = binding.inputServerUrl.text?.toString().orEmpty().ifBlank {
            "https://server.example/shop"
        }
        // The network fetch runs off the main thread, and every view change is posted back through
        // runOnUiThread.
        thread {
            try {
                val info = ApkUpdater.fetchMeta(server)
                val local = ApkUpdater.currentVersionCode(this)
                runOnUiThread {
                    pendingUpdate = info
                    if (!info.apkPresent) {
                        binding.textUpdateStatus.text =
                            "На сервере нет файла APK — сначала выложите сборку."
                        return@runOnUiThread
                    }
                    // A newer build on the server enables installing; for example, server code 12
                    // against local 11.
                    if (info.versionCode > local) {
                        binding.textUpdateStatus.text = getString(
                            R.string.update_available,
                            info.versionName, info.versionCode,
                        ) + if (!info.notes.isNullOrBlank()) "\n${info.notes}" else ""
                        binding.btnInstallUpdate.isEnabled = true
                    } else {
                        binding.textUpdateStatus.text = (
                            getString(R.string.update_latest) +
                                " · сервер ${info.versionName} (code ${info.versionCode})"
                            ) + if (!info.notes.isNullOrBlank()) "\n${info.notes}" else ""
                        // The server build is not newer here, so the button offers a reinstall,
                        // and a server code of 0 keeps it disabled.
                        binding.btnInstallUpdate.isEnabled = info.versionCode > 0
                        binding.btnInstallUpdate.text = if (info.versionCode > local) {
                            getString(R.string.install_update)
                        } else {
                            "Переустановить ${info.versionName}"
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.textUpdateStatus.text = "Ошибка проверки: ${e.message}"
                }
            }
        }
    }

    private fun downloadAndInstall(url: String, isRollback: Boolean) {
        // Without install permission, the user is sent to system settings and the URL is parked
        // for onResume rather than downloaded now.
        if (!ApkUpdater.canRequestInstall(this)) {
            Toast.makeText(
                this,
                "Разрешите установку из этого приложения, затем повторите",
                Toast.LENGTH_LONG,
            ).show()
            ApkUpdater.openUnknownSourcesSettings(this)
            installUrl = url
            return
        }
        binding.textUpdateStatus.text = getString(R.string.update_downloading)
        binding.btnInstallUpdate.isEnabled = false
        binding.btnInstallRollback.isEnabled = false
        // The callback re-enables rollback whatever the outcome, and re-enables update install
        // only if a check has produced info.
        ApkUpdater.downloadApk(this, url) { result ->
            binding.btnInstallRollback.isEnabled = true
            binding.btnInstallUpdate.isEnabled = pendingUpdate != null
            result.onSuccess { file ->
                binding.textUpdateStatus.text = if (isRollback) {
                    "Откат скачан — подтвердите установку"
                } else {
                    "APK скачан — подтвердите установку"
                }
                // A failure to launch the installer is shown in the status text instead of being
                // thrown.
                try {
                    ApkUpdater.installApk(this, file)
                } catch (e: Exception) {
                    binding.textUpdateStatus.text =
                        "Не удалось открыть установщик: ${e.message}"
                }
            }
            result.onFailure { e ->
                binding.textUpdateStatus.text = "Скачивание не удалось: ${e.message}"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume a download that was postponed until the install permission was granted
        installUrl?.let { url ->
            if (ApkUpdater.canRequestInstall(this)) {
                // Cleared first so that later resumes do not start the same download again.
                installUrl = null
                // Only the URL was kept, so the rollback flag is taken from the URL text; the
                // built fallback path contains "rollback".
                downloadAndInstall(url, isRollback = url.contains("rollback"))
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Leaves without saving; unsaved field edits are discarded.
        finish()
        return true
    }
}
