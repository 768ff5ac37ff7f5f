/*
 * Wraps one OkHttp client for a relay server's JSON API: registering an identity, posting
 * encrypted message envelopes, polling stored envelopes for one recipient and reading update
 * information. Each public method is a suspend function that moves the blocking execute call onto
 * Dispatchers.IO and reports the outcome as a Result instead of throwing. All requests share the
 * client built in init and a base address computed once in the constructor, to which paths such as
 * /messages are appended.
 */
package de.telvotor.aeroxchat.network

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.Duration.Companion.milliseconds

class SecureNetworkClient(
    baseUrl: String = "https://messenger.example/api/v1"
) {
    /**
     * The constructor argument goes through RelayEndpoint.resolve once, and every request URL is
     * built by appending a path to this result.
     */
    private val baseUrl = RelayEndpoint.resolve(baseUrl)
    /**
     * Shared by all POST bodies; toRequestBody encodes the JSON string with the charset named
     * here.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val okHttpClient: OkHttpClient

    /**
     * Builds the single client before any request method can run; a call that exceeds a timeout,
     * such as a read taking over 30 seconds, throws inside the calling method and is handled by
     * its catch.
     */
    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)

        val logging = HttpLoggingInterceptor { message ->
            Log.d("OkHttpNetwork", message)
        }
        // BODY level makes the interceptor pass request and response lines, headers and bodies to
        // the Log.d callback above for every call.
        logging.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(logging)

        okHttpClient = builder.build()
    }

    /**
     * Registriert die Identitätsvektor (TrivorID & Public Key) auf dem Bruckenserver.
     */
    suspend fun registerUser(trivorId: String, name: String, publicKeyBase64: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // Any exception from building, sending or reading the call is logged and returned as a
            // failure Result rather than thrown.
            try {
                val requestJson = JSONObject().apply {
                    put("trivorId", trivorId)
                    put("name", name)
                    put("publicKey", publicKeyBase64)
                }

                val request = Request.Builder()
                    .url("$baseUrl/auth/register")
                    .post(requestJson.toString().toRequestBody(jsonMediaType))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "AeroxChat-Android/1.1 E2EE")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        return@withContext Result.success(true)
                    } else {
                        // A missing body becomes an empty string, so the failure message still
                        // carries the status code.
                        val errorBody = response.body?.string() ?: ""
                        Log.e("SecureNetworkClient", "Register failed HTTP ${response.code}: $errorBody")
                        return@withContext Result.failure(Exception("HTTP ${response.code}: $errorBody"))
                    }
                }
            } catch (e: Exception) {
                Log.e("SecureNetworkClient", "Register exception: ${e.localizedMessage}", e)
                return@withContext Result.failure(e)
            }
        }

    /**
     * Versendet ein End-to-End Envelope mit echtem Retry-Mechanismus.
     */
    suspend fun sendMessage(envelope: EncryptedMessageEnvelope): Result<Boolean> =
        withContext(Dispatchers.IO) {
            var lastException: Exception? = null
            val maxRetries = 3
            
            // Up to three attempts: a 2xx response returns at once, while a non-2xx status or an
            // exception is stored in lastException and the loop goes on.
            for (i in 1..maxRetries) {
                try {
                    val requestJson = JSONObject().apply {
                        put("recipientId", envelope.recipientId)
                        put("senderId", envelope.senderId)
                        put("encryptedData", envelope.encryptedPayloadBase64)
                        put("msgType", envelope.msgType)
                    }

                    val request = Request.Builder()
                        .url("$baseUrl/messages")
                        .post(requestJson.toString().toRequestBody(jsonMediaType))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "AeroxChat-Android/1.1 E2EE")
                        .build()

                    // Only isSuccessful, codes 200 to 299, ends the loop; any other status, 4xx
                    // included, is retried with the same body.
                    okHttpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            return@withContext Result.success(true)
                        } else {
                            val errorBody = response.body?.string() ?: ""
                            Log.e("SecureNetworkClient", "SendMessage failed HTTP ${response.code}: $errorBody")
                            lastException = Exception("HTTP ${response.code}: $errorBody")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SecureNetworkClient", "SendMessage attempt $i exception: ${e.localizedMessage}", e)
                    lastException = e
                }
                
                // Linearly increasing delay before the next attempt
                try {
                    // With i as the attempt number, the wait is 500 ms after the first attempt,
                    // 1000 ms after the second and 1500 ms after the third.
                    delay(500.milliseconds * i)
                } catch (e: Exception) {
                    // A cancelled caller ends the attempts
                    if (e is CancellationException) throw e
                }
            }
            
            // Carries the error from the final attempt, so the caller sees the last status or
            // exception rather than the first.
            return@withContext Result.failure(lastException ?: Exception("Unknown send failure"))
        }

    /**
     * Fragt Updates beim Server ab.
     */
    suspend fun checkForUpdate(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        // Every failure, whether a non-2xx status, an unparsable body or a network exception,
        // resolves to success(null), so callers cannot tell an error apart from no update.
        try {
            val request = Request.Builder()
                .url("$baseUrl/version")
                .get()
                .header("Accept", "application/json")
                .header("User-Agent", "AeroxChat-Android/1.1 E2EE")
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    // A body that is empty or not a JSON object makes this constructor throw,
                    // which the catch below also maps to null.
                    val json = JSONObject(bodyStr)
                    // Missing or mistyped fields fall back to the fixed defaults here, so a body
                    // of {} still yields a complete UpdateInfo.
                    val versionCode = json.optInt("latestVersionCode", 3)
                    val versionName = json.optString("latestVersionName", "1.1.3")
                    val updateUrl = json.optString("updateUrl", "https://messenger.example/download")
                    val forceUpdate = json.optBoolean("forceUpdate", false)
                    return@withContext Result.success(UpdateInfo(versionCode, versionName, updateUrl, forceUpdate))
                } else {
                    // No update information available
                    return@withContext Result.success(null)
                }
            }
        } catch (e: Exception) {
            return@withContext Result.success(null)
        }
    }

    /**
     * Pollt gespeicherte, verschlüsselte Nachrichten vom Server.
     */
    suspend fun pollMessages(recipientId: String): Result<List<EncryptedMessageEnvelope>> =
        withContext(Dispatchers.IO) {
            try {
                // URLEncoder applies form encoding, so a space in recipientId is sent as + and
                // characters such as & or = cannot break the query string.
                val request = Request.Builder()
                    .url("$baseUrl/messages/poll?recipientId=${URLEncoder.encode(recipientId, "UTF-8")}")
                    .get()
                    .header("Accept", "application/json")
                    .header("User-Agent", "AeroxChat-Android/1.1 E2EE")
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyStr = response.body?.string() ?: ""
                        val list = mutableListOf<EncryptedMessageEnvelope>()
                        // The wrapped shape is tried first: an object without a messages key
                        // yields an empty list, while a top-level array makes the JSONObject
                        // constructor throw and sends control to the catch below.
                        try {
                            // If the backend wraps it in { "messages": [...] }
                            val jsonArray = JSONObject(bodyStr).optJSONArray("messages") ?: JSONArray()
                            for (i in 0 until jsonArray.length()) {
                                // getJSONObject throws on a non-object element; the fallback then
                                // fails to read the object body as an array, and the outer catch
                                // returns a failure.
                                val m = jsonArray.getJSONObject(i)
                                // Fields accept an alternate key name where one is listed, the
                                // recipient defaults to the polled id, and messageId defaults to
                                // the current time in milliseconds as a string.
                                list.add(
                                    EncryptedMessageEnvelope(
                                        messageId = m.optString("messageId", System.currentTimeMillis().toString()),
                                        senderId = m.optString("senderId", m.optString("sender", "")),
                                        recipientId = m.optString("recipientId", m.optString("recipient", recipientId)),
                                        encryptedPayloadBase64 = m.optString("encryptedData", m.optString("encryptedPayload", "")),
                                        ivBase64 = m.optString("iv", "MOCK_IV"),
                                        signatureBase64 = m.optString("signature", "MOCK_SIGNATURE"),
                                        timestamp = m.optLong("timestamp", System.currentTimeMillis()),
                                        msgType = m.optString("msgType", "text"),
                                        durationMs = m.optLong("durationMs", 0)
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // Fallback if it is directly a JSON array
                            val jsonArray = JSONArray(bodyStr)
                            // Array bodies get plainer defaults than the wrapped branch, with
                            // empty ids and no alternate sender or recipient keys; a body of
                            // neither shape, such as an empty string, throws here and becomes a
                            // failure.
                            for (i in 0 until jsonArray.length()) {
                                val m = jsonArray.getJSONObject(i)
                                list.add(
                                    EncryptedMessageEnvelope(
                                        messageId = m.optString("messageId", ""),
                                        senderId = m.optString("senderId", ""),
                                        recipientId = m.optString("recipientId", ""),
                                        encryptedPayloadBase64 = m.optString("encryptedData", m.optString("encryptedPayload", "")),
                                        ivBase64 = m.optString("iv", "MOCK_IV"),
                                        signatureBase64 = m.optString("signature", "MOCK_SIGNATURE"),
                                        timestamp = m.optLong("timestamp", System.currentTimeMillis()),
                                        msgType = m.optString("msgType", "text"),
                                        durationMs = m.optLong("durationMs", 0)
                                    )
                                )
                            }
                        }
                        return@withContext Result.success(list)
                    } else {
                        val errorBody = response.body?.string() ?: ""
                        Log.e("SecureNetworkClient", "PollMessages failed HTTP ${response.code}: $errorBody")
                        return@withContext Result.failure(Exception("HTTP ${response.code}: $errorBody"))
                    }
                }
            } catch (e: Exception) {
                // This catch also receives JSON errors from the fallback parse, so the caller sees
                // parse failures and network failures the same way.
                Log.e("SecureNetworkClient", "PollMessages exception: ${e.localizedMessage}", e)
                return@withContext Result.failure(e)
            }
        }

    /**
     * Update details from checkForUpdate; each value may be a default when the server left that
     * field out.
     */
    data class UpdateInfo(
        val latestVersionCode: Int,
        val latestVersionName: String,
        val updateUrl: String,
        val forceUpdate: Boolean
    )
}
