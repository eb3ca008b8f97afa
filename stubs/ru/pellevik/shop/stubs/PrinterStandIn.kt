package ru.pellevik.shop.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for the shop's Brother printer (a device): on 127.0.0.1 it takes raw jobs on [rawPort]
 * (the printer's 9100) and IPP over HTTP, a POST on [queue] at [ippPort], and keeps every job it
 * receives, byte for byte. It prints nothing. Its IPP side answers [ippStatus].
 */
class PrinterStandIn(val queue: String = "/ipp/print") : AutoCloseable {
    val rawJobs: MutableList<ByteArray> = CopyOnWriteArrayList()
    val ippJobs: MutableList<ByteArray> = CopyOnWriteArrayList()
    @Volatile var ippStatus = 200
    private val raw = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val ipp = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val rawPort: Int get() = raw.localPort
    val ippPort: Int get() = ipp.address.port

    init {
        thread(isDaemon = true) {
            while (!raw.isClosed) {
                // A connection that sends nothing (a reachability probe) is no job.
                val job = try { raw.accept().use { it.getInputStream().readBytes() } } catch (_: Exception) { break }
                if (job.isNotEmpty()) rawJobs += job
            }
        }
        ipp.createContext(queue) { ex ->
            val ok = ex.requestMethod == "POST"
            if (ok) ippJobs += ex.requestBody.readBytes()
            ex.sendResponseHeaders(if (ok) ippStatus else 405, -1)
            ex.close()
        }
        ipp.start()
    }

    override fun close() {
        raw.close()
        ipp.stop(0)
    }
}
