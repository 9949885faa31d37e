// A stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. It is not
// Android's keystore: keys live in this process's memory, unprotected, for as long as it runs. It
// offers only what LocalDataProtector uses: the "AndroidKeyStore" KeyStore (load(null), getKey by
// alias) and the AES KeyGenerator initialised with a KeyGenParameterSpec, whose key is stored under
// the spec's alias. Ciphers come from the ordinary providers.
// Use: AndroidKeyStoreStandIn.register() in tests and in the start command, never in the app.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation date is kept, whereas Android's keystore reports when each entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("kept in memory only")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("not a KeyGenParameterSpec")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, and the spec's
            // purposes, block modes, paddings and authentication settings are never enforced. A
            // key from Android's keystore gives null from getEncoded, and its ciphers refuse uses
            // outside those settings.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, Key>()

        // A provider left by another class loader (another Robolectric sandbox) is replaced.
        fun register() {
            val current = Security.getProvider("AndroidKeyStore")
            if (current?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (current != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
