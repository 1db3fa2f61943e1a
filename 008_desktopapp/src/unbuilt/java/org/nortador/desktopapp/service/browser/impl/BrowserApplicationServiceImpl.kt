/*
 * Opens the user's configured browser and refreshes that configuration from system lookups.
 * Opening reads the stored config from the DAO each time and skips opening when the stored type is
 * UNDEFINED. Updating detects the type, then the profile for that type, and writes both back. Both
 * operations catch every failure, log it and increment a metric counter instead of throwing to the
 * caller.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationServiceImpl(
    private val browserApplicationConfigDao: BrowserApplicationConfigDao,
    private val browserApplications: BrowserApplications,
    private val browserLookup: BrowserLookup,
) : BrowserApplicationService {
    private val logger: KLogger = KotlinLogging.logger {}

    override suspend fun openBrowserApplication() {
        // This behaves the same as opening with no url.
        openBrowserApplication(null)
    }

    override suspend fun openBrowserApplication(url: String?) {
        // Failures from reading the config, resolving the browser or opening it are all caught
        // here and counted under BROWSER_ERROR_OPEN.
        runCatching {
            getBrowserApplicationConfig().also { config ->
                if (config.browserType != BrowserType.UNDEFINED) {
                    logger.debug { "Opening browser application: $config" }
                    browserApplications.getBrowserFromType(config.browserType)
                        .open(
                            config.browserProfile,
                            url,
                        )
                } else {
                    // An undefined type is not treated as an error, so no metric is incremented
                    // for it.
                    logger.warn { "Browser type is undefined" }
                }
            }
        }.onFailure { error ->
            logger.error("Error opening browser application: ${error.message}", error)
            Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_OPEN)
        }
    }

    /**
     * This reads directly from the DAO without caching, so every open sees the latest stored
     * values.
     */
    override fun getBrowserApplicationConfig(): BrowserApplicationConfig =
        browserApplicationConfigDao.get()

    override suspend fun updateBrowserApplicationConfig() {
        runCatching {
            val browserType = browserLookup.lookupType()
            // The profile lookup depends on the detected type, so the type must be looked up
            // first.
            val browserProfile = browserLookup.lookupProfile(browserType)
            logger.debug { "Browser type: $browserType" }
            logger.debug { "Browser profile: $browserProfile" }
            browserApplicationConfigDao.updateBrowserType(browserType, browserProfile)
        }.onFailure { error ->
            logger.error("Error updating browser configuration: ${error.message}", error)
            // If a lookup fails, the DAO write is never reached, so the stored config stays
            // unchanged.
            Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_UPDATE)
        }
    }
}
