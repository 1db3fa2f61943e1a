/*
 * Caches the last flags returned by FeatureFlagsService. Callers run fetch() first and then read
 * the flags synchronously through get().
 */
package org.nortador.desktopapp.config.remote

import mu.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException
import org.nortador.desktopapp.service.FeatureFlagsService

class RemoteConfig(
    private val featureFlagsService: FeatureFlagsService
) {

    private val logger = KotlinLogging.logger {}

    private var lastFetchedConfig: RemoteConfigFlags? = null

    suspend fun fetch() {
        try {
            lastFetchedConfig = featureFlagsService.fetch()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates.
            throw e
        } catch (t: Throwable) {
            // Other failures are only logged. Any flags cached earlier stay in place, and get()
            // returns null if no fetch has ever succeeded.
            logger.warn("Failed fetching feature flags remotely", t)
        }
    }

    fun get(): RemoteConfigFlags? = lastFetchedConfig
}
