/*
 * Keeps the database cipher key in the Windows Credential Manager under the application name,
 * returning the stored password or else creating a random key and saving it before returning it.
 */
package org.nortador.desktopapp.storage.keygeneration.impl

import com.microsoft.alm.secret.Credential
import com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.keygeneration.BaseDatabaseCipherGenerator

class WindowsCipherKeyGenerator(
    config: StageConfig
) : BaseDatabaseCipherGenerator(config) {

    override fun get(): String {
        val credentialStore = CredManagerBackedCredentialStore()
        return credentialStore[appName]?.Password
            ?: Credential(DATABASE_CIPHER_KEY_PARAMETER_NAME, generateSecureKey(KEY_SIZE)).also {
                credentialStore.add(appName, it)
            }.Password
    }
}
