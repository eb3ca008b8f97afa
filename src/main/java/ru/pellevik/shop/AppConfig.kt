/*
 * Keeps the app's server address and printer settings, and stores them in private
 * SharedPreferences. load builds an AppConfig by reading each key and falling back to the
 * companion defaults. save writes all six fields under the same keys, so a saved config reads back
 * the same way. Whitespace is trimmed on both paths.
 */
package ru.pellevik.shop

import android.content.Context
import androidx.core.content.edit

data class AppConfig(
    val serverUrl: String,
    val printerMode: String,
    val printerHost: String,
    val printerPort: Int,
    val printerQueue: String,
    val printerRawPort: Int,
) {
    /**
     * Holds the built-in defaults, the two printer-mode values and the preference file and key
     * names that load and save both rely on.
     */
    companion object {
        const val APP_PIN = "888"
        const val ADMIN_PIN = "4508"
        const val DEFAULT_SERVER = "https://shop.example/shop"
        const val DEFAULT_PRINTER_MODE = "ipp"
        const val DEFAULT_PRINTER_NAME = "Brother HL-L8260CDW"
        const val DEFAULT_PRINTER_HOST = "192.168.1.102"
        const val DEFAULT_PRINTER_PORT = 631
        const val DEFAULT_PRINTER_QUEUE = "/ipp/print"
        const val DEFAULT_PRINTER_RAW_PORT = 9100
        const val MODE_IPP = "ipp"
        const val MODE_ANDROID = "android"

        const val PREFS = "pellevik_shop"
        const val KEY_SERVER = "server_url"
        const val KEY_MODE = "printer_mode"
        const val KEY_HOST = "printer_host"
        const val KEY_PORT = "printer_port"
        const val KEY_QUEUE = "printer_queue"
        const val KEY_RAW_PORT = "printer_raw_port"

        fun load(context: Context): AppConfig {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An absent, empty or whitespace-only string falls back to its default. For example, a
            // host saved as "  " loads as the default host. Port values are used as stored, with
            // no range check.
            return AppConfig(
                serverUrl = prefs.getString(KEY_SERVER, DEFAULT_SERVER)?.trim().orEmpty().ifBlank { DEFAULT_SERVER },
                printerMode = prefs.getString(KEY_MODE, DEFAULT_PRINTER_MODE)?.trim().orEmpty().ifBlank { DEFAULT_PRINTER_MODE },
                printerHost = prefs.getString(KEY_HOST, DEFAULT_PRINTER_HOST)?.trim().orEmpty().ifBlank { DEFAULT_PRINTER_HOST },
                printerPort = if (prefs.contains(KEY_PORT)) prefs.getInt(KEY_PORT, DEFAULT_PRINTER_PORT) else DEFAULT_PRINTER_PORT,
                printerQueue = prefs.getString(KEY_QUEUE, DEFAULT_PRINTER_QUEUE)?.trim().orEmpty().ifBlank { DEFAULT_PRINTER_QUEUE },
                printerRawPort = if (prefs.contains(KEY_RAW_PORT)) prefs.getInt(KEY_RAW_PORT, DEFAULT_PRINTER_RAW_PORT) else DEFAULT_PRINTER_RAW_PORT,
            )
        }

        /**
         * The core-ktx edit block uses apply by default, so the write finishes in the background.
         * Blank strings are still stored here and only replaced by defaults when load runs.
         */
        fun save(context: Context, config: AppConfig) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                putString(KEY_SERVER, config.serverUrl.trim())
                putString(KEY_MODE, config.printerMode.trim())
                putString(KEY_HOST, config.printerHost.trim())
                putInt(KEY_PORT, config.printerPort)
                putString(KEY_QUEUE, config.printerQueue.trim())
                putInt(KEY_RAW_PORT, config.printerRawPort)
            }
        }
    }
}
