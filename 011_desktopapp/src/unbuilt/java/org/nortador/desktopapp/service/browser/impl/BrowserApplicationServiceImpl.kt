/*
 * Opens the user's configured browser, optionally at a URL, and refreshes which browser type and
 * profile are configured. The config is read again from the DAO on each access, so a finished
 * updateBrowserApplicationConfig call, which looks up the type and profile and stores them,
 * affects the next open. Both operations catch every Throwable, log it and bump an error counter,
 * so callers never see a failure.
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

internal class BrowserApplicationServiceImpl(
    private val browserApplicationConfigDao: BrowserApplicationConfigDao,
    private val browserApplications: BrowserApplications,
    private val browserLookup: BrowserLookup,
) : BrowserApplicationService {

  private val logger: KLogger = KotlinLogging.logger {}

  override val browserApplicationConfig: BrowserApplicationConfig
    get() = browserApplicationConfigDao.get()

  /**
   * Delegates with a null URL, which is passed through unchanged to open.
   */
  override suspend fun openBrowserApplication() =
      openBrowserApplication(null)

  override suspend fun openBrowserApplication(url: String?) {
    try {
      val config = browserApplicationConfig

      // UNDEFINED means no browser type has been stored yet, so opening is skipped with only a
      // warning and no error metric.
      if (config.browserType != BrowserType.UNDEFINED) {
        logger.debug { "Starting browser ${config.browserType}" }
        browserApplications.getBrowserFromType(config.browserType).open(config.browserProfile, url)
      } else {
        logger.warn { "Received intent without installing Browser Extension" }
      }
    } catch (t: Throwable) {
      logger.error("Error opening browser application: ${t.message}", t)
      Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_OPEN)
    }
  }

  override suspend fun updateBrowserApplicationConfig() {
    try {
      val browserType = browserLookup.lookupType()
      // The profile lookup takes the type just found, so these two lookups must run in this order.
      val browserProfile = browserLookup.lookupProfile(browserType)
      logger.debug { "Browser being used: ${browserType.name}" }
      logger.debug { "Browser profile being used: $browserProfile" }
      browserApplicationConfigDao.updateBrowserType(browserType, browserProfile)
    } catch (t: Throwable) {
      logger.error("Error updating browser configuration: ${t.message}", t)
      Metric.instance().counterIncrement(MetricName.BROWSER_ERROR_UPDATE)
    }
  }
}
