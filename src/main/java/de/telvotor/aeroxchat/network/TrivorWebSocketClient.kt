/*
 * Keeps a WebSocket to a relay open for one trivorId, reconnects with capped exponential backoff,
 * and turns incoming JSON text frames into EncryptedMessageEnvelope objects for the callback.
 * start launches a single loop on an IO scope that suspends in connect until the socket closes or
 * fails, then waits before the next attempt. The listener callbacks share webSocket and
 * reconnectAttempt with that loop, and onOpen resets the backoff. sendText writes through
 * whichever socket is current, and stop ends the loop, closes the socket and cancels the scope.
 */
package de.telvotor.aeroxchat.network

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class TrivorWebSocketClient(
    private val trivorId: String,
    private val onMessageReceived: (EncryptedMessageEnvelope) -> Unit
) {
    /**
     * A read timeout of 0 disables it, so an idle connection is not dropped for lack of traffic,
     * while the 30-second pings keep it alive.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var webSocket: WebSocket? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var isRunning = false
    private var reconnectAttempt = 0

    fun start() {
        // Guards against launching a second reconnect loop while one is already running.
        if (isRunning) return
        isRunning = true

        scope.launch {
            while (isActive && isRunning) {
                try {
                    // Returns only after the socket has closed or failed, so each loop pass is one
                    // connection lifetime.
                    connect()
                } catch (e: Exception) {
                    Log.e("TrivorWebSocket", "Connection error: ${e.localizedMessage}")
                }

                // Exponential Backoff (1s -> 2s -> 4s -> ... capped at 30s)
                val delayTimeMs = minOf(1000L * (1 shl minOf(reconnectAttempt, 5)), 30000L)
                // Worked example: attempt 0 waits 1s, attempt 3 waits 8s, and attempt 5 or more
                // gives 1000 × 32 = 32000 ms, which is capped to 30000.
                reconnectAttempt++
                Log.d("TrivorWebSocket", "Reconnecting in ${delayTimeMs / 1000}s (Attempt $reconnectAttempt)...")
                delay(delayTimeMs)
            }
        }
    }

    private suspend fun connect() {
        // Suspends until onClosed or onFailure resumes the continuation, and the isActive checks
        // keep it from being resumed twice.
        return suspendCancellableCoroutine { continuation ->
            val wsUrl = RelayEndpoint.resolve("wss://trivor.example/ws/$trivorId")
            
            val request = Request.Builder()
                .url(wsUrl)
                .header("User-Agent", "AeroxChat-Android/1.2 E2EE")
                .build()

            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d("TrivorWebSocket", "WebSocket connected successfully for $trivorId")
                    // Because this resets on a successful open, the first retry after a normal
                    // disconnect waits 1s again.
                    reconnectAttempt = 0 // Reset backoff counter
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val json = JSONObject(text)
                        // Accepts either key name for the sender and the payload, preferring
                        // senderId and encryptedData.
                        val senderId = json.optString("senderId", json.optString("sender", ""))
                        val encryptedPayload = json.optString("encryptedData", json.optString("encryptedPayload", ""))
                        val msgType = json.optString("msgType", "text")
                        val timestamp = json.optLong("timestamp", System.currentTimeMillis())
                        val durationMs = json.optLong("durationMs", 0L)
                        
                        // Frames without a sender or payload are dropped silently and never reach
                        // the callback.
                        if (senderId.isNotBlank() && encryptedPayload.isNotBlank()) {
                            val envelope = EncryptedMessageEnvelope(
                                messageId = json.optString("messageId", System.currentTimeMillis().toString()),
                                senderId = senderId,
                                recipientId = trivorId,
                                encryptedPayloadBase64 = encryptedPayload,
                                ivBase64 = json.optString("iv", "MOCK_IV"),
                                signatureBase64 = json.optString("signature", "MOCK_SIGNATURE"),
                                timestamp = timestamp,
                                msgType = msgType,
                                durationMs = durationMs
                            )
                            onMessageReceived(envelope)
                        }
                    } catch (e: Exception) {
                        // Malformed JSON is logged and skipped, so a bad frame does not end the
                        // connection.
                        Log.e("TrivorWebSocket", "Failed to parse incoming WS message: ${e.localizedMessage}")
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d("TrivorWebSocket", "WebSocket closing: $reason (code: $code)")
                    // Echoes the server's close frame to complete the close handshake, which in
                    // turn leads to onClosed and resumes the loop.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d("TrivorWebSocket", "WebSocket closed: $reason (code: $code)")
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e("TrivorWebSocket", "WebSocket failure: ${t.localizedMessage}")
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })

            // When the scope is cancelled by stop, this closes the socket so the suspended connect
            // does not leave it open.
            continuation.invokeOnCancellation {
                webSocket?.close(1000, "Cancelled")
                webSocket = null
            }
        }
    }

    fun sendText(jsonText: String): Boolean {
        // Returns false when there is no current socket, and otherwise returns the result of
        // OkHttp's send, which is also false if the socket is closing or its queue is full.
        return webSocket?.send(jsonText) ?: false
    }

    fun stop() {
        isRunning = false
        webSocket?.close(1000, "Stopped by user")
        webSocket = null
        // Cancelling the scope ends the reconnect loop even if it is waiting in delay.
        scope.cancel()
    }
}
