/*
 * Opens the browser recorded in stored configuration, optionally at a URL, and refreshes that
 * configuration by detecting the running browser. The open path reads the config through the DAO,
 * does nothing but warn when the type is UNDEFINED, and otherwise resolves the browser by type and
 * opens it with the stored profile. Calling updateBrowserApplicationConfig first is what gives the
 * config a detected type. Both suspend methods catch and log every failure rather than throwing.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KotlinLogging
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.storage.BrowserApplicationConfig
import org.nortador.desktopapp.storage.BrowserApplicationConfigDao
import org.nortador.desktopapp.storage.BrowserType

class BrowserApplicationServiceImpl(
    private val browserApplicationConfigDao: BrowserApplicationConfigDao,
    private val browserApplications: BrowserApplications,
    private val browserLookup: BrowserLookup
) : BrowserApplicationService {

    private val logger = KotlinLogging.logger { }

    override suspend fun openBrowserApplication() {
        // A null URL lets the browser open without a specific page.
        openBrowserApplication(null)
    }

    override suspend fun openBrowserApplication(url: String?) {
        runCatching {
            val browserApplicationConfig = getBrowserApplicationConfig()
            // UNDEFINED is what lookup yields when no process holding the connection could be
            // matched, so nothing can be launched.
            if (browserApplicationConfig.browserType != BrowserType.UNDEFINED) {
                logger.debug { "Starting browser ${browserApplicationConfig.browserType}" }
                browserApplications.getBrowserFromType(browserApplicationConfig.browserType)
                    .open(browserApplicationConfig.browserProfile, url)
            } else {
                logger.warn { "Received intent without installing Browser Extension" }
            }
        }.onFailure {
            logger.error("Error opening browser application: ${it.message}", it)
        }
    }

    override suspend fun updateBrowserApplicationConfig() {
        runCatching {
            val browserType = browserLookup.lookupType()
            val browserProfile = browserLookup.lookupProfile(browserType)
            logger.debug { "Browser being used: ${browserType.name}" }
            logger.debug { "Browser profile being used: $browserProfile" }
            // The profile may be null when the browser has no readable profile file; it is stored
            // as is.
            browserApplicationConfigDao.updateBrowserType(browserType, browserProfile)
        }.onFailure {
            logger.error("Error updating browser configuration: ${it.message}", it)
        }
    }

    override fun getBrowserApplicationConfig(): BrowserApplicationConfig {
        // Nothing is caught here, so DAO failures reach the caller; inside openBrowserApplication
        // they are absorbed by its runCatching.
        return browserApplicationConfigDao.get()
    }
}
