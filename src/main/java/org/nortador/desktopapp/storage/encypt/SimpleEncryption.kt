package org.nortador.desktopapp.storage.encypt

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with the given key, or with a new random one when none is given. Each ciphertext is the
 * base64 of a random 12-byte IV followed by the encrypted bytes.
 */
class SimpleEncryption(serializedKey: String?) {
    private val key = serializedKey?.let { SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
        ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    val serializedSecretKey: String = Base64.getEncoder().encodeToString(key.encoded)

    fun encrypt(plainText: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv)) }
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plainText.toByteArray()))
    }

    fun decrypt(cipherText: String): String {
        val bytes = Base64.getDecoder().decode(cipherText)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE)) }
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
