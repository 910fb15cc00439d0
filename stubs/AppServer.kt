/*
 * Stand-in for the jalvaRen app server, which is not here: a small local HTTP server for the tests.
 * It serves the push details that PushService fetches, from app-server.json beside this file:
 * 401 without a known `session` cookie, 404 for an id it does not hold, else the item as JSON.
 */
package com.jalvaren.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class AppServer(data: JSONObject = JSONObject(File("stubs/app-server.json").readText())) {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    val sessions = data.getJSONArray("sessions").let { a -> (0 until a.length()).map { a.getString(it) } }
    for ((path, key) in listOf("/api/alerts/push/" to "alerts", "/api/communities/push/" to "communities")) {
      server.createContext(path) { ex ->
        val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim().split("=", limit = 2) }
        val item = data.getJSONObject(key).optJSONObject(ex.requestURI.path.removePrefix(path))
        val (code, body) = when {
          cookies.none { it.size == 2 && it[0] == "session" && it[1] in sessions } -> 401 to """{"error":"no session"}"""
          item == null -> 404 to """{"error":"not found"}"""
          else -> 200 to item.toString()
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
      }
    }
    server.start()
  }
}
