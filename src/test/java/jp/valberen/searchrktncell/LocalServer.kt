/*
 * HTTP server on the loopback address that answers each request path with a fixed status and body.
 * A companion helper builds zip bytes in memory.
 */
package jp.valberen.searchrktncell

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 127.0.0.1 の静的ファイルサーバー (パス → ステータスと中身) */
class LocalServer(private val files: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and url() reads the real port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = files[ex.requestURI.path] ?: (404 to ByteArray(0))
            // An empty body is sent with length -1, meaning no response body; unknown paths get a
            // 404 this way.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        fun zip(entries: Map<String, ByteArray>): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zos ->
                entries.forEach { (name, data) -> zos.putNextEntry(ZipEntry(name)); zos.write(data) }
            }
            return bytes.toByteArray()
        }
    }
}
