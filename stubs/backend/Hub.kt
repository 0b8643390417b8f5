/*
 * Stand-in for the backend's SignalR hub at /mass (services/SignalRService; PanicService and
 * ChatService talk through it), which can't be had here. Serves what the Microsoft SignalR Java
 * client needs: POST /mass/negotiate, the WebSocket on GET /mass?id=..., and the JSON hub protocol
 * (handshake, invocations type 1, pings type 6, close type 7; every message ends with \u001e).
 * "MobilePanic" is answered with "PanicResult" (should the tracker start, dispatch number, session
 * id, all strings); "MobileChat" is stored and, like each Backend.replyToChat, sent back as
 * "chatToMobile" (sender, message, userType, session id) to every open connection (ChatService
 * keeps its session's).
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString

internal class Hub(private val backend: Backend) {

    private val gson = Gson()
    /** Open connections, and whether each has done its handshake. */
    private val sockets = ConcurrentHashMap<WebSocket, Boolean>()
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "hub-ping").apply { isDaemon = true } }

    init {
        // the client drops a connection that hears nothing for 30 s
        pinger.scheduleAtFixedRate({ sockets.filterValues { it }.keys.forEach { it.send("""{"type":6}$RS""") } },
            10, 10, TimeUnit.SECONDS)
    }

    fun negotiate(): MockResponse {
        val id = UUID.randomUUID().toString()
        val body = JsonObject().apply {
            addProperty("negotiateVersion", 1)
            addProperty("connectionId", id)
            addProperty("connectionToken", UUID.randomUUID().toString())
            add("availableTransports", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("transport", "WebSockets")
                    add("transferFormats", JsonArray().apply { add("Text"); add("Binary") })
                })
            })
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[webSocket] = false
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split(RS).filter { it.isNotBlank() }.forEach { received(webSocket, it) }
        }

        // the Java client (5.x) sends its text as binary frames
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    })

    private fun received(socket: WebSocket, message: String) {
        val json = gson.fromJson(message, JsonObject::class.java)
        if (sockets[socket] != true) {
            // the handshake: {"protocol":"json","version":1}
            sockets[socket] = true
            socket.send(if (json.get("protocol")?.asString == "json") "{}$RS" else """{"error":"only json"}$RS""")
            return
        }
        when (json.get("type")?.asInt) {
            1 -> {
                val target = json.get("target").asString
                val arguments = json.getAsJsonArray("arguments")
                when (target) {
                    "MobilePanic" -> send(socket, "PanicResult", *backend.panic(arguments[0].asString).toTypedArray())
                    "MobileChat" -> backend.chatFromApp(arguments[0].asString)
                    else -> println("[backend] hub: no method $target")
                }
                // an invoke (not a send) waits for its completion
                json.get("invocationId")?.let { socket.send("""{"type":3,"invocationId":${it}}$RS""") }
            }
            7 -> socket.close(1000, null)
        }
    }

    fun send(socket: WebSocket, target: String, vararg arguments: String?) {
        val message = JsonObject().apply {
            addProperty("type", 1)
            addProperty("target", target)
            add("arguments", JsonArray().apply { arguments.forEach { add(it) } })
        }
        socket.send("$message$RS")
    }

    fun broadcast(target: String, vararg arguments: String?) {
        sockets.filterValues { it }.keys.forEach { send(it, target, *arguments) }
    }

    fun close() {
        pinger.shutdownNow()
        sockets.keys.forEach { it.close(1000, null) }
    }

    companion object {
        const val RS = "\u001e"
    }
}
