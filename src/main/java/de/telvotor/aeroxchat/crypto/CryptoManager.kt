/*
 * Keeps one P-256 identity key pair in the Android Keystore under a fixed alias and turns its
 * public key into a short readable ID. It also derives AES-128 keys through ECDH between a private
 * key and a peer public key. One keystore handle, loaded when the object is first used, is shared
 * by the create, read and delete methods. Creation falls back to an unsaved software pair only
 * when no identity is stored.
 */
package de.telvotor.aeroxchat.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object CryptoManager {
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "trivor_identity_key_secp256r1"
    private val keyStore =
        KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
            this.load(null)
        }

    /**
     * Calls are synchronized so concurrent callers cannot both see the alias missing and both
     * generate a key.
     */
    @Synchronized
    fun getOrCreateKeyPair(context: Context? = null): KeyPair {
        return try {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                val privateKeyEntry =
                    keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
                // An entry that is not a PrivateKeyEntry falls through to generation below.
                privateKeyEntry?.let {
                    return@getOrCreateKeyPair KeyPair(it.certificate.publicKey, it.privateKey)
                }
            }

            val keyPairGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER)

            val parameterSpecBuilder =
                KeyGenParameterSpec
                    .Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    ).apply {
                        setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        // Schlüssel bewusst ohne Benutzer-Authentifizierung nutzbar
                        setUserAuthenticationRequired(false)
                    }

            keyPairGenerator.initialize(parameterSpecBuilder.build())
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            // Fallback: nicht im Keystore abgelegtes Schlüsselpaar, nur solange keine Identität besteht
            if (keyStore.containsAlias(KEY_ALIAS)) throw e
            val fallbackGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
            fallbackGenerator.initialize(ECGenParameterSpec("secp256r1"))
            fallbackGenerator.generateKeyPair()
        }
    }

    fun getKeyPair(context: Context? = null): KeyPair? {
        return try {
            // Returns null both when no identity exists and when reading fails, so callers cannot
            // tell these cases apart.
            if (!keyStore.containsAlias(KEY_ALIAS)) return null
            val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
            privateKeyEntry?.let { KeyPair(it.certificate.publicKey, it.privateKey) }
        } catch (e: Exception) {
            null
        }
    }

    fun getPublicKeyBytes(publicKey: PublicKey): ByteArray {
        return publicKey.encoded
    }

    fun getPublicKeyBase64(publicKey: PublicKey): String {
        return Base64.getEncoder().encodeToString(getPublicKeyBytes(publicKey))
    }

    fun generateTrivorId(publicKey: PublicKey): String {
        val publicKeyBytes = getPublicKeyBytes(publicKey)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes)

        // Six digest bytes give twelve hex digits, because %02X prints each Byte as two unsigned
        // digits. For example, bytes 1A 2B 3C 4D 5E 6F become AER-1A2B-3C4D-5E6F.
        val hexString = sha256.take(6).joinToString("") { String.format("%02X", it) }
        val part1 = hexString.substring(0, 4)
        val part2 = hexString.substring(4, 8)
        val part3 = hexString.substring(8, 12)
        return "AER-$part1-$part2-$part3"
    }

    fun generateEphemeralKeyPair(): KeyPair {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
        return keyPairGenerator.generateKeyPair()
    }

    fun derivePfsSymmetricKey(
        privateKey: PrivateKey,
        recipientPublicKey: PublicKey,
    ): SecretKey {
        // 1. ECDH Shared Secret ermitteln
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        // True marks the last phase of this two-party agreement. Each side gets the same secret
        // from its own private key and the other side's public key.
        keyAgreement.doPhase(recipientPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        // 2. HMAC-SHA256 mit festem Salt über das Shared Secret
        val mac = Mac.getInstance("HmacSHA256")
        val hkdfSalt = "AeroxChat_PFS_Salt_v1".toByteArray(Charsets.UTF_8)
        // The salt serves as the HMAC key and the shared secret as the message, which gives a
        // 32-byte output.
        mac.init(SecretKeySpec(hkdfSalt, "HmacSHA256"))
        val derivedBytes = mac.doFinal(sharedSecret)

        // Wir kürzen es auf 128 Bit (16 Bytes) für den AES-Schlüssel
        val aesKeyBytes = derivedBytes.take(16).toByteArray()
        // Only the first 16 of the 32 HMAC bytes are kept, giving an AES-128 key that is identical
        // on both sides.
        return SecretKeySpec(aesKeyBytes, "AES")
    }

    fun wipeMemory(bytes: ByteArray?) {
        // Zeroes the array in place; a null array is left untouched.
        bytes?.fill(0.toByte())
    }

    fun deleteIdentity(context: Context? = null) {
        try {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                // After deletion, getKeyPair returns null and the next getOrCreateKeyPair creates
                // a new key, so the ID from generateTrivorId changes.
                keyStore.deleteEntry(KEY_ALIAS)
            }
        } catch (e: Exception) {
            // Ignoriere fehlerhafte Löschungen
        }
    }
}
