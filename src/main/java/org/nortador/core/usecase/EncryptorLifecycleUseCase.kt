package org.nortador.core.usecase

import org.nortador.core.encryption.Encryptor
import org.nortador.core.spacecontextservice.SpaceContextService

/**
 * Keeps the [Encryptor] for the cloud key of the current connection.
 */
class EncryptorLifecycleUseCase(private val spaceContextService: SpaceContextService) {
    @Volatile
    private var current: Encryptor? = null

    val encryptor: Encryptor
        get() = current ?: error("Audio encryption key not received from the cloud yet")

    suspend fun refresh() {
        current = Encryptor(spaceContextService.getEncryptionKey().publicKey)
    }
}
