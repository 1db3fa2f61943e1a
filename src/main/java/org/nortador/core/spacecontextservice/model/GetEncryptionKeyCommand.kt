package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * Asks the cloud for the public key with which the audio stream's symmetric key is encrypted.
 */
@Serializable
class GetEncryptionKeyCommand(
    val action: String = "GET_AUDIO_ENCRYPTION_KEY",
)

/**
 * [publicKey]: base64 of the X.509-encoded RSA public key.
 */
@Serializable
data class GetEncryptionKeyResponse(
    val publicKey: String,
)
