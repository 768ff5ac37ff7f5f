// Stand-in for the messenger relay server (https://messenger.example/api/v1 and
// wss://trivor.example/ws/<id>), which can't be had here. It relays for real, on 127.0.0.1:
// registrations, messages queued per recipient (each handed out once by polling) or pushed to a
// connected WebSocket instead, and /version from its own settings.
package de.telvotor.aeroxchat.stubs

import java.io.Closeable
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelayServer : Closeable {
    private val server = MockWebServer()
    private val queues = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    /** trivorId -> the registration body {trivorId, name, publicKey}. */
    val registrations = ConcurrentHashMap<String, JSONObject>()
    /** Every message accepted, in order, as relayed. */
    val messages = CopyOnWriteArrayList<JSONObject>()

    // Settings of /version: by default the app's own version, so no update is offered.
    @Volatile var latestVersionCode = 14
    @Volatile var latestVersionName = "1.2.5"
    @Volatile var updateUrl = "https://messenger.example/download"
    @Volatile var forceUpdate = false
    /** How many polls the relay has answered. */
    val polls = AtomicInteger()
    /** The next this-many message posts are refused with 503, as an overloaded relay would. */
    @Volatile var refuseNextPosts = 0

    /** Base URL to set as the app's relay setting, e.g. http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): RelayServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Whether [trivorId] has a WebSocket open to the relay. */
    fun isConnected(trivorId: String) = sockets.containsKey(trivorId)

    /** The decoded payloads relayed to [recipientId], oldest first. */
    fun payloadsFor(recipientId: String): List<String> =
        messages.filter { it.optString("recipientId") == recipientId }
            .map { String(Base64.getDecoder().decode(it.optString("encryptedData"))) }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when {
            path.startsWith("/ws/") -> {
                val trivorId = path.removePrefix("/ws/")
                MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        sockets[trivorId] = webSocket
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        sockets.remove(trivorId, webSocket)
                        webSocket.close(code, reason)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        sockets.remove(trivorId, webSocket)
                    }
                })
            }
            request.method == "POST" && path == "/api/v1/auth/register" -> {
                val body = JSONObject(request.body.readUtf8())
                if (body.optString("trivorId").isBlank() || body.optString("publicKey").isBlank()) {
                    json(400, JSONObject().put("error", "trivorId and publicKey required"))
                } else {
                    registrations[body.getString("trivorId")] = body
                    json(200, JSONObject().put("status", "registered"))
                }
            }
            request.method == "POST" && path == "/api/v1/messages" -> {
                if (refuseNextPosts > 0) {
                    refuseNextPosts--
                    return json(503, JSONObject().put("error", "busy"))
                }
                val body = JSONObject(request.body.readUtf8())
                val recipientId = body.optString("recipientId")
                if (recipientId.isBlank() || body.optString("encryptedData").isBlank()) {
                    return json(400, JSONObject().put("error", "recipientId and encryptedData required"))
                }
                val message = JSONObject()
                    .put("messageId", UUID.randomUUID().toString())
                    .put("senderId", body.optString("senderId"))
                    .put("recipientId", recipientId)
                    .put("encryptedData", body.optString("encryptedData"))
                    .put("msgType", body.optString("msgType", "text"))
                    .put("timestamp", System.currentTimeMillis())
                messages.add(message)
                // Pushed to a connected recipient, otherwise queued for polling: delivered once.
                val pushed = sockets[recipientId]?.send(message.toString()) == true
                if (!pushed) queues.computeIfAbsent(recipientId) { mutableListOf() }.let { q -> synchronized(q) { q.add(message) } }
                json(200, JSONObject().put("messageId", message.getString("messageId")))
            }
            request.method == "GET" && path == "/api/v1/messages/poll" -> {
                polls.incrementAndGet()
                val recipientId = url.queryParameter("recipientId").orEmpty()
                val queue = queues[recipientId]
                val drained = if (queue == null) emptyList() else synchronized(queue) { queue.toList().also { queue.clear() } }
                json(200, JSONObject().put("messages", JSONArray(drained)))
            }
            request.method == "GET" && path == "/api/v1/version" -> json(
                200, JSONObject()
                    .put("latestVersionCode", latestVersionCode)
                    .put("latestVersionName", latestVersionName)
                    .put("updateUrl", updateUrl)
                    .put("forceUpdate", forceUpdate)
            )
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() {
        sockets.values.forEach { it.close(1001, "relay stopped") }
        server.shutdown()
    }
}
