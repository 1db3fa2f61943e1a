/*
 * Keeps the database cipher key in the macOS keychain under the application name and the cipher
 * key parameter name, creating and storing a fresh random key the first time none is found.
 */
package org.nortador.desktopapp.storage.keygeneration.impl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.keygeneration.BaseDatabaseCipherGenerator

import pt.davidafsilva.apple.OSXKeychain

class MacCipherKeyGenerator(
    config: StageConfig
) : BaseDatabaseCipherGenerator(config) {

    override fun get(): String {
        val keyChain = OSXKeychain.getInstance()
        val optionalToken = keyChain.findGenericPassword(appName, DATABASE_CIPHER_KEY_PARAMETER_NAME)
        return if (optionalToken.isPresent) {
            val cipherKey = optionalToken.get()
            cipherKey
        } else {
            // 256 bits, so a 64-character hex string.
            val newCipherKey = this.generateSecureKey(KEY_SIZE)
            keyChain.addGenericPassword(appName, DATABASE_CIPHER_KEY_PARAMETER_NAME, newCipherKey)
            newCipherKey
        }
    }
}
