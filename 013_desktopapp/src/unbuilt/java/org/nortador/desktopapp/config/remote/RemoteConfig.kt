/*
 * Fetches feature flags from FeatureFlagsService and keeps the last successful result in memory,
 * which get returns, or null until a fetch succeeds.
 */
package org.nortador.desktopapp.config.remote

import mu.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException
import org.nortador.desktopapp.service.FeatureFlagsService

class RemoteConfig(private val featureFlagsService: FeatureFlagsService) {
    private val logger = KotlinLogging.logger {}
    private var lastFetchedConfig: RemoteConfigFlags? = null

    suspend fun fetch() {
        logger.info { "Fetching feature flags" }
        runCatching {
            lastFetchedConfig = featureFlagsService.fetch()
        }.onFailure {
            // Cancellation is rethrown so the calling coroutine still stops, while other failures
            // are only logged and keep the earlier flags.
            if (it is CancellationException) throw it
            logger.warn("Failed fetching feature flags remotely", it)
        }
    }

    fun get(): RemoteConfigFlags? {
        return lastFetchedConfig
    }

}
