package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * Remote feature flags as stored on disk: the ciphertext and the key that decrypts it.
 */
@Serializable
data class EncryptedFeatureFlags(
    val encryptedFeatureFlags: String,
    val serializedSecretKey: String,
)
