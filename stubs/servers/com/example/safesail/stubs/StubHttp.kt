// Shared plumbing of the small servers that stand in, on 127.0.0.1, for the servers SafeSail
// calls (race, hazard marks, forecast): an HTTP server on a free port, request parameters from the
// query string and a form body, and JSON replies.
package com.example.safesail.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class StubHttp {
    private val gson = Gson()
    private var server: HttpServer? = null

    /** Base address of the running server, e.g. http://127.0.0.1:40123. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Answers one request: the path's last segment and its parameters give a status and a JSON body. */
    protected abstract fun handle(endpoint: String, params: Map<String, String>): Pair<Int, Any>

    @Synchronized
    fun start(): StubHttp {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> exchange.use { reply(it) } }
                start()
            }
        }
        return this
    }

    private fun reply(exchange: HttpExchange) {
        val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val (status, body) = synchronized(this) { handle(exchange.requestURI.path.substringAfterLast('/'), params) }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parse(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}
