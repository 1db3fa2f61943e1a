package org.nortador.desktopapp.storage

interface EncryptedFeatureFlagsDao {
    fun get(): EncryptedFeatureFlags?
    fun update(encryptedFeatureFlags: EncryptedFeatureFlags): EncryptedFeatureFlags
}
