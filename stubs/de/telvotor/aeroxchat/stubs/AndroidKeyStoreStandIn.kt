// Stand-in for the device's hardware key store ("AndroidKeyStore" JCA provider), which doesn't
// exist under Robolectric: a KeyStore and an EC KeyPairGenerator taking the KeyGenParameterSpec
// that CryptoManager builds, keys held in memory. Installed before the app runs, as the platform
// installs its own provider.
package de.telvotor.aeroxchat.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /**
     * (Re)installs the provider with an empty store. Security is JVM-wide while each Robolectric
     * sandbox has its own class loader, so this runs inside the sandbox before the app does.
     * Appended, so plain KeyPairGenerator.getInstance("EC") keeps the JDK's provider.
     */
    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(StandInProvider())
        // Keys live only in this map and are cleared on each install, whereas the Android key
        // store keeps them across app runs.
        keys.clear()
    }

    private class StandInProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
        init {
            putService(object : Service(this@StandInProvider, "KeyStore", "AndroidKeyStore", "StandInKeyStore", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this@StandInProvider, "KeyPairGenerator", "EC", "StandInEcGenerator", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = EcGenerator()
            })
        }
    }

    /** Certificate that only carries the public key, as a key store entry needs one. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking, whereas verify on a real X.509 certificate throws when
         * the signature does not match.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private val delegate = KeyPairGenerator.getInstance("EC")
        private var alias: String? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            delegate.initialize(spec.algorithmParameterSpec, random ?: SecureRandom())
        }
        override fun generateKeyPair(): KeyPair = delegate.generateKeyPair().also { keys[alias!!] = it }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public))) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Gives the time of the call, whereas the Android key store reports when the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Both key imports throw here, whereas the Android key store accepts a private key
         * together with its certificate chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
