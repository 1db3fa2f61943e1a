/*
 * Keeps the feature flags from the last successful fetch. A failed fetch is logged and leaves the
 * previous value in place, while cancellation is rethrown so the calling coroutine still stops.
 */
package org.nortador.desktopapp.config.remote

import kotlin.coroutines.cancellation.CancellationException
import mu.KotlinLogging
import org.nortador.desktopapp.service.FeatureFlagsService

class RemoteConfig(private val featureFlagsService: FeatureFlagsService) {

    private val logger = KotlinLogging.logger {}

    private var lastFetchedConfig: RemoteConfigFlags? = null

    suspend fun fetch() {
        try {
            lastFetchedConfig = featureFlagsService.fetch()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.warn("Failed fetching feature flags remotely")
        }
    }

    /**
     * Null until a fetch first succeeds.
     */
    fun get() = lastFetchedConfig
}
