/*
 * Checks CryptoManager's stored identity key pair and its ephemeral ECDH key agreement under
 * Robolectric. AndroidKeyStoreStandIn.install() runs before each test, so the key store calls work
 * on the JVM. The first test takes the identity through create, reuse, delete and re-create,
 * comparing the derived IDs. The second derives a key from both sides of one exchange and from an
 * unrelated pair.
 */
package de.telvotor.aeroxchat

import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    /**
     * Runs before every test; the first test relies on it leaving no key pair, so getKeyPair
     * returns null.
     */
    @Before fun keyStore() = AndroidKeyStoreStandIn.install()

    @Test fun identityLivesInTheKeyStoreAndGivesAStableAeroxId() {
        assertNull(CryptoManager.getKeyPair())
        val first = CryptoManager.getOrCreateKeyPair()
        val id = CryptoManager.generateTrivorId(first.public)
        // The ID is AER followed by three groups of four upper-case hex digits.
        assertTrue(id.matches(Regex("AER-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")))
        // A second getOrCreateKeyPair returns the stored pair rather than a new one, so the ID
        // stays the same.
        assertEquals(id, CryptoManager.generateTrivorId(CryptoManager.getOrCreateKeyPair().public))
        assertEquals(id, CryptoManager.generateTrivorId(CryptoManager.getKeyPair()!!.public))
        CryptoManager.deleteIdentity()
        assertNull(CryptoManager.getKeyPair())
        // After deleteIdentity a fresh pair is created, and it gives a different ID.
        assertNotEquals(id, CryptoManager.generateTrivorId(CryptoManager.getOrCreateKeyPair().public))
    }

    @Test fun ecdhFromBothSidesDerivesOneKey() {
        val alice = CryptoManager.generateEphemeralKeyPair()
        val bob = CryptoManager.generateEphemeralKeyPair()
        val ab = CryptoManager.derivePfsSymmetricKey(alice.private, bob.public)
        val ba = CryptoManager.derivePfsSymmetricKey(bob.private, alice.public)
        // 16 encoded bytes make a 128-bit key.
        assertEquals(16, ab.encoded.size)
        assertArrayEquals(ab.encoded, ba.encoded)
        val other = CryptoManager.derivePfsSymmetricKey(alice.private, CryptoManager.generateEphemeralKeyPair().public)
        // Lists are compared instead of arrays, because assertNotEquals on arrays would compare
        // references.
        assertNotEquals(ab.encoded.toList(), other.encoded.toList())
    }
}
