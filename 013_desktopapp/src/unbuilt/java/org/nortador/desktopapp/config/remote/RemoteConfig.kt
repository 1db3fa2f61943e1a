package org.nortador.desktopapp.config.remote

import mu.KotlinLogging
import org.nortador.desktopapp.service.FeatureFlagsService

class RemoteConfig(private val featureFlagsService: FeatureFlagsService) {
    private val logger = KotlinLogging.logger {}
    private var lastFetchedConfig: RemoteConfigFlags? = null

    suspend fun fetch() {
        logger.info { "Fetching feature flags" }
        // A failed fetch keeps the previous flags, so get() may return older values.
        runCatching {
            lastFetchedConfig = featureFlagsService.fetch()
        }.onFailure {
            logger.warn("Failed fetching feature flags remotely")
        }
    }

    /**
     * Null until the first successful fetch, so callers need their own defaults.
     */
    fun get(): RemoteConfigFlags? {
        return lastFetchedConfig
    }

}
