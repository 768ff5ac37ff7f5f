/*
 * Runs SecureNetworkClient against RelayServer, whose URL goes to the system property
 * aeroxchat.relay before each test, so clients built without arguments reach it. One test uses
 * MockWebServer instead, with its base URL passed to the constructor. Every call returns a Result.
 * The tests cover registration, a send that is polled exactly once, retries on refused posts,
 * bare-array poll bodies and the update check.
 */
package de.telvotor.aeroxchat

import de.telvotor.aeroxchat.network.EncryptedMessageEnvelope
import de.telvotor.aeroxchat.network.SecureNetworkClient
import de.telvotor.aeroxchat.stubs.RelayServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client against the relay stand-in, through the relay setting. */
@RunWith(RobolectricTestRunner::class)
class SecureNetworkClientTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own relay.
     */
    private val relay = RelayServer()

    /**
     * The property is set before any client is built; clients built without arguments here reach
     * this relay.
     */
    @Before fun start() { relay.start(); System.setProperty("aeroxchat.relay", relay.url) }
    @After fun stop() = relay.close()

    /**
     * Sender AER-A is fixed; IV and signature are fixed strings that nothing here checks.
     */
    private fun envelope(to: String, payload: String = "SGFsbG8=") =
        EncryptedMessageEnvelope("local-id", "AER-A", to, payload, "MOCK_IV", "MOCK_SIGNATURE", msgType = "text")

    @Test fun registersAndPollsWhatWasSentOnce() = runBlocking {
        val client = SecureNetworkClient()
        assertTrue(client.registerUser("AER-A", "Alice", "PUBKEY").getOrThrow())
        assertEquals("Alice", relay.registrations.getValue("AER-A").getString("name"))
        // An empty ID and key give a failed Result rather than an exception.
        assertTrue(client.registerUser("", "Nobody", "").isFailure)

        client.sendMessage(envelope("AER-B")).getOrThrow()
        val polled = client.pollMessages("AER-B").getOrThrow()
        assertEquals(1, polled.size)
        assertEquals("AER-A", polled[0].senderId)
        assertEquals("SGFsbG8=", polled[0].encryptedPayloadBase64)
        // The relay gives the message its own non-blank ID, and the client's local ID is not kept.
        assertTrue(polled[0].messageId.isNotBlank() && polled[0].messageId != "local-id")
        // A message is delivered only once: the second poll comes back empty.
        assertTrue(client.pollMessages("AER-B").getOrThrow().isEmpty())
    }

    @Test fun sendRetriesUpToThreeTimes() = runBlocking {
        val client = SecureNetworkClient()
        // Two refused posts followed by success on the third try store one message.
        relay.refuseNextPosts = 2
        assertTrue(client.sendMessage(envelope("AER-B")).isSuccess)
        assertEquals(1, relay.messages.size)
        // Three refusals use up every try: the send fails and no second message is stored.
        relay.refuseNextPosts = 3
        assertTrue(client.sendMessage(envelope("AER-B")).isFailure)
        assertEquals(1, relay.messages.size)
    }

    @Test fun pollReadsABareArrayAndVersionFallsBackToNull() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""[{"messageId":"m1","senderId":"AER-C","recipientId":"AER-B","encryptedData":"eA==","timestamp":5}]"""))
            // The second queued response, a 500, answers the update check.
            server.enqueue(MockResponse().setResponseCode(500))
            server.start()
            // The slash is trimmed so paths can be appended to the base.
            val client = SecureNetworkClient(server.url("/api/v1").toString().trimEnd('/'))
            val list = client.pollMessages("AER-B").getOrThrow()
            assertEquals(listOf("m1"), list.map { it.messageId })
            assertEquals(5L, list[0].timestamp)
            // A 500 from the update check gives success with null, not a failure.
            assertNull(client.checkForUpdate().getOrThrow())
        }
    }

    @Test fun versionComesFromTheRelaySettings() = runBlocking {
        relay.latestVersionCode = 15
        relay.forceUpdate = true
        val info = SecureNetworkClient().checkForUpdate().getOrThrow()!!
        assertEquals(15, info.latestVersionCode)
        assertTrue(info.forceUpdate)
    }
}
