package org.nortador.core.encryption

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the audio of speech sessions with a fresh AES key, which travels to the cloud
 * encrypted with the cloud's RSA key ([serverPublicKey], base64 X.509).
 */
class Encryptor(serverPublicKey: String) {
    private val random = SecureRandom()
    private val secretKey = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()

    /**
     * This client's RSA public key, base64 X.509.
     */
    val publicKey: String = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }
        .generateKeyPair().public.encoded.base64()

    /**
     * The AES key, encrypted with the cloud's key (RSA-OAEP, SHA-256), base64.
     */
    val symmetricKeyEncrypted: String = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").run {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(serverPublicKey)))
        init(Cipher.ENCRYPT_MODE, key)
        doFinal(secretKey.encoded).base64()
    }

    /**
     * AES-GCM of [data]; the result is base64 of the 12-byte IV followed by the cipher text.
     */
    fun encrypt(data: String): String {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv)) }
        return (iv + cipher.doFinal(data.toByteArray())).base64()
    }

    private fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)
}
