package com.evdania.foodclient

import com.evdania.foodclient.auth.AuthApiFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

/** A loopback server whose answers a test writes: [answer] gets each request, in order. */
class ScriptedServer(port: Int = 0, private val answer: (HttpExchange) -> Reply) : Closeable {
    class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    val requests = mutableListOf<HttpExchange>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            requests += exchange
            val reply = answer(exchange)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body.toByteArray()
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val api = AuthApiFactory.create("http://127.0.0.1:${server.address.port}/", true)

    override fun close() = server.stop(0)
}
