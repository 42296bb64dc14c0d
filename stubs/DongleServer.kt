// Stand-in for the Wi-Fi dongle, a device that can't be had here. It listens on 127.0.0.1 and serves
// connect.json (the network named in the X-Custom-ssid header becomes the one it joins;
// it is connected when it sees that network), ap.json (the access points it sees, from its own file) and
// status.json (the network of the last connect and whether it is connected).
// Start: ./start dongle [port, 8082] [access points file, stubs/access-points.json]
package com.taltero.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

fun startDongleServer(port: Int, accessPoints: File) = serve(port) {
    val status = JsonObject().apply { addProperty("connected", false) }
    createContext("/connect.json") { exchange ->
        val ssid = exchange.requestHeaders.getFirst("X-Custom-ssid")
        val seen = Gson().fromJson(accessPoints.readText(), JsonArray::class.java)
        status.addProperty("ssid", ssid)
        status.addProperty("connected", seen.any { it.asJsonObject["ssid"].asString == ssid })
        exchange.reply(200, "")
    }
    createContext("/ap.json") { it.reply(200, accessPoints.readText()) }
    createContext("/status.json") { it.reply(200, status.toString()) }
}

fun main(args: Array<String>) {
    val server = startDongleServer(args.getOrNull(0)?.toInt() ?: 8082, File(args.getOrNull(1) ?: "stubs/access-points.json"))
    println("dongle stand-in on 127.0.0.1:${server.address.port}")
}
