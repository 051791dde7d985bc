// Stand-in del API de estado (el backend propio de la app, que aquí no se puede tener): un servidor
// real en 127.0.0.1 con una organización, sus monitores ("up", "down" o "degraded") y sus tokens.
package com.fennelin.pulse

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class StatusApi(
    val orgId: String,
    val orgName: String,
    var monitors: List<String>,
    val refreshToken: String,
    var accessToken: String
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/monitors/summary") { ex ->
            when {
                ex.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" -> reply(ex, 401, JSONObject())
                ex.requestHeaders.getFirst("X-Org-Id") != orgId -> reply(ex, 403, JSONObject())
                else -> reply(ex, 200, summary())
            }
        }
        server.createContext("/auth/refresh") { ex ->
            val body = JSONObject(ex.requestBody.bufferedReader().use { it.readText() })
            if (body.optString("refresh_token") != refreshToken) reply(ex, 401, JSONObject())
            else {
                accessToken = UUID.randomUUID().toString()
                reply(ex, 200, JSONObject().put("access_token", accessToken))
            }
        }
        server.start()
    }

    private fun summary(): JSONObject {
        val o = JSONObject().put("total", monitors.size).put("org", orgName)
        for (s in listOf("up", "down", "degraded")) o.put(s, monitors.count { it == s })
        return o.put("overall", if ("down" in monitors) "down" else if ("degraded" in monitors) "degraded" else "operational")
    }

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
