/*
 * Serves fixed pages and APK bytes on a loopback port picked at bind time and logs each request
 * path. Any other path, or an APK left null, gets a 404 with no body. When no APK was given, the
 * meta reports version zero and an empty name.
 */
package ru.pellevik.shop.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the shop server, which can't be had here: serves on 127.0.0.1 the shop page (at
 * /shop), a printable work sheet (/sheet), the APK meta computed from the APK it holds
 * (/api/shop/apk/meta), that APK (/api/shop/apk/download) and the rollback APK
 * (/static/apk/pellevik-shop-rollback.apk). Version and notes are given to it when it starts; it
 * keeps the path of every request in [requested].
 */
class ShopServerStandIn(
    private val apk: ByteArray? = null,
    private val versionCode: Long = 0,
    private val versionName: String = "",
    private val notes: String = "",
    private val rollbackApk: ByteArray? = null,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    val shopUrl: String get() = "$origin/shop"
    val requested: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    init {
        server.createContext("/") { ex ->
            requested += ex.requestURI.path
            when (ex.requestURI.path) {
                "/shop" -> reply(ex, "text/html; charset=utf-8", SHOP_PAGE.toByteArray())
                "/sheet" -> reply(ex, "text/html; charset=utf-8", SHEET_PAGE.toByteArray())
                "/api/shop/apk/meta" -> reply(ex, "application/json", meta().toString().toByteArray())
                "/api/shop/apk/download" -> reply(ex, APK_TYPE, apk)
                "/static/apk/pellevik-shop-rollback.apk" -> reply(ex, APK_TYPE, rollbackApk)
                else -> reply(ex, "text/plain", null)
            }
        }
        server.start()
    }

    private fun meta() = JSONObject()
        .put("apkPresent", apk != null)
        .put("versionCode", if (apk != null) versionCode else 0)
        .put("versionName", if (apk != null) versionName else "")
        .put("notes", notes)
        .put("apkUrl", "/api/shop/apk/download")
        .put("rollbackUrl", if (rollbackApk != null) "/static/apk/pellevik-shop-rollback.apk" else "")

    private fun reply(ex: HttpExchange, type: String, body: ByteArray?) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        ex.responseBody.use { if (body != null) it.write(body) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
        const val SHOP_PAGE = """<!doctype html><html><head><meta charset="utf-8"><title>Магазин</title></head>
<body><h1>Магазин Пеллевик</h1>
<button onclick="PellevikShop.printSheet('/sheet')">Печать листа</button>
<a href="/api/shop/apk/download">Обновление приложения</a>
<script>window.__shopPrintEvent=function(p,m,s){document.title=p+': '+m;};</script>
</body></html>"""
        const val SHEET_PAGE = """<!doctype html><html><head><meta charset="utf-8"><title>Лист</title></head>
<body><h1>Бланк цеха</h1><table border="1"><tr><th>Изделие</th><th>Кол-во</th></tr>
<tr><td>Пеллеты 15 кг</td><td>10</td></tr></table><p class="no-print">Не печатается</p></body></html>"""
    }
}
