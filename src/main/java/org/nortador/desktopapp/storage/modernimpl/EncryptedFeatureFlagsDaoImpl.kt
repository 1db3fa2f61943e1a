/*
 * Passes encrypted feature flags straight to and from PreferencesFileStorage. Unlike the sibling
 * DAOs, get supplies no default, and update returns its argument after saving it.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao

internal class EncryptedFeatureFlagsDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) :
    EncryptedFeatureFlagsDao {
    override fun get() = preferencesFileStorage.encryptedFeatureFlags

    override fun update(encryptedFeatureFlags: EncryptedFeatureFlags) = encryptedFeatureFlags.also {
        preferencesFileStorage.encryptedFeatureFlags = encryptedFeatureFlags
    }
}
