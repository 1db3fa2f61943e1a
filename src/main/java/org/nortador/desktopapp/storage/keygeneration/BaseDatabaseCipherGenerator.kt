/*
 * Supplies the database cipher key as a hex string; subclasses fetch or store keys in a platform
 * store and create new ones with generateSecureKey.
 */
package org.nortador.desktopapp.storage.keygeneration

import java.security.SecureRandom
import java.util.HexFormat

import org.nortador.desktopapp.config.StageConfig

open class BaseDatabaseCipherGenerator(
    config: StageConfig
): DatabaseCipherGenerator {

    protected val appName: String = config.applicationConfig.appName

    /**
     * size is in bits and size / 8 rounds down; for KEY_SIZE 256 it draws 32 random bytes, giving
     * a 64-character hex string.
     */
    protected fun generateSecureKey(size: Int): String {
        val secureRandomKeyBytes = ByteArray(size / 8)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(secureRandomKeyBytes)
        return HexFormat.of().formatHex(secureRandomKeyBytes)
    }

    // Fixed key for hosts without a supported secret store
    override fun get(): String = "fff1f2f3f4f5f6f7f8f9fafbfcfdfef0fff1f2f3f4f5f6f7f8f9fafbfcfdfef0"

    companion object {
        const val DATABASE_CIPHER_KEY_PARAMETER_NAME = "databaseCipherKey"
        const val KEY_SIZE = 256
    }

}
