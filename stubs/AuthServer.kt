// Stand-in for the auth server, which can't be had here. It listens on 127.0.0.1 and takes the request that
// com.taltero.api.Api.auth sends (POST /login, form fields email and password), checks it against its users
// file (lines "email password userId") and answers a fresh auth response {"jti", "userId"}; a wrong login
// gets 400, and 500 comes when the users file can't be read.
// Start: ./start auth [port, 8081] [users file, stubs/users.txt]
package com.taltero.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

fun startAuthServer(port: Int, users: File): HttpServer = serve(port) {
    createContext("/login") { exchange ->
        val form = exchange.requestBody.reader().readText().split("&").associate {
            val (name, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }
        val user = try {
            users.readLines().map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size == 3 && it[0] == form["email"] && it[1] == form["password"] }
        } catch (e: java.io.IOException) {
            return@createContext exchange.reply(500, "")
        }
        if (user == null) exchange.reply(400, "")
        else exchange.reply(200, Gson().toJson(mapOf("jti" to UUID.randomUUID().toString(), "userId" to user[2])))
    }
}

/** Starts a server on 127.0.0.1 at port (0: any free one) with the contexts that setup creates. */
fun serve(port: Int, setup: HttpServer.() -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { setup(); start() }

fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val server = startAuthServer(args.getOrNull(0)?.toInt() ?: 8081, File(args.getOrNull(1) ?: "stubs/users.txt"))
    println("auth stand-in on http://127.0.0.1:${server.address.port}/")
}
