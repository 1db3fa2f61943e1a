/*
 * Keeps the feature flags. On construction it restores them from an encrypted record on disk, and
 * fetch() pulls fresh ones, publishes them and writes them back encrypted. The flags are exposed
 * both as a StateFlow and through get(), and updateConfig always sets both together.
 */
package org.nortador.desktopapp.config.remote

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.storage.EncryptedFeatureFlags
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.encypt.SimpleEncryption

class RemoteConfig(
    private val featureFlagsService: FeatureFlagsService,
    private val encryptedFeatureFlagsDao: EncryptedFeatureFlagsDao
) {

    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * Null until flags are restored from disk or fetched. It is the source for get() and
     * serializeToDisk.
     */
    private var lastFetchedConfig: RemoteConfigFlags? = null

    private val _fetchedConfig = MutableStateFlow<RemoteConfigFlags?>(null)
    val fetchedConfig: StateFlow<RemoteConfigFlags?> = _fetchedConfig.asStateFlow()

    /**
     * Runs during construction, after the fields above are initialized, so updateConfig can
     * already publish the restored flags here.
     */
    private val simpleEncryption: SimpleEncryption = run {
        val persistedValue = encryptedFeatureFlagsDao.get()
        if (persistedValue != null) {
            try {
                val encryption =
                    SimpleEncryption(persistedValue.serializedSecretKey)
                val rawConfig = encryption.decrypt(persistedValue.encryptedFeatureFlags)
                updateConfig(featureFlagsService.deserialize(rawConfig))
                encryption
            } catch (exception: Throwable) {
                logger.error(exception) { "Unable to deserialize the feature flags from disk (is the data corrupted?)" }
                SimpleEncryption(null)
            }
        } else {
            SimpleEncryption(null)
        }
    }

    /**
     * Any failure in fetching or persisting, other than cancellation, is logged and swallowed. If persisting fails, the new
     * flags stay in memory but not on disk.
     */
    suspend fun fetch() {
        logger.info { "Fetching feature flags" }
        try {
            val flags = featureFlagsService.fetch()
            updateConfig(flags)
            serializeToDisk()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.info("Failed fetching feature flags remotely", e)
        }
    }

    private fun updateConfig(config: RemoteConfigFlags) {
        lastFetchedConfig = config
        _fetchedConfig.value = config
    }

    private fun serializeToDisk() {
        val config = lastFetchedConfig ?: return // Nothing to persist!
        val encrypted = simpleEncryption.encrypt(featureFlagsService.serialize(config))
        // The key is stored beside the ciphertext so the initializer can rebuild the same
        // encryption on the next start.
        val encryptedItem = EncryptedFeatureFlags(
            encrypted,
            simpleEncryption.serializedSecretKey
        )
        encryptedFeatureFlagsDao.update(encryptedItem)
    }

    /**
     * Returns the latest flags, or null if none were restored or fetched yet.
     */
    fun get(): RemoteConfigFlags? = lastFetchedConfig
}
