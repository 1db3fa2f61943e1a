/*
 * Checks for a newer app version by downloading metadata.properties from the configured repository
 * and comparing its app.version with the running version. It performs the update through the
 * companion service when that service is available, and otherwise through the restart function.
 * Two state flows feed the UI. One says whether the user still needs to hear about the installed
 * version; it is seeded from stored metadata and recomputed whenever that metadata is saved or
 * marked as notified. The other counts update-available signals. Each check also sets
 * latestVersion as a side effect.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.apache.maven.artifact.versioning.ComparableVersion
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.executeBasedOnTheOS
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class UpdateServiceImpl(
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val restartFunction: RestartFunction,
    private val applicationVersionMetaDataDao: ApplicationVersionMetaDataDao,
    private val updateServiceCompanion: UpdateServiceCompanion
) : UpdateService {
    private val logger = KotlinLogging.logger {}

    /**
     * Recomputed after every persisted change to the stored metadata, so collectors always see a
     * value derived from the stored metadata.
     */
    private val _notifyUserOfUpdate: MutableStateFlow<Boolean>
    override val notifyUserOfUpdate: Flow<Boolean>
    /**
     * A counter rather than a Boolean, so each signal is a new value. A StateFlow would suppress a
     * repeated equal value.
     */
    private val _notifyUserOfUpdateAvailable: MutableStateFlow<Int> = MutableStateFlow(0)
    override val notifyUserOfUpdateAvailable: Flow<Int> = _notifyUserOfUpdateAvailable.asStateFlow()

    /**
     * Holds the fetched app.version after a successful check and null after any failed one.
     */
    override var latestVersion: String? = null
        private set

    init {
        val applicationUpdateData = applicationVersionMetaDataDao.get()
        _notifyUserOfUpdate = MutableStateFlow(calcNotifyUserOfUpdate(
            applicationUpdateData.currentVersion,
            applicationUpdateData.userNotified
        ))
        notifyUserOfUpdate = _notifyUserOfUpdate.asStateFlow()
    }

    /**
     * Returns true only when a version is recorded and the user has not been notified. For
     * example, ("1.2", false) gives true, while (null, false) and ("1.2", true) both give false.
     */
    private fun calcNotifyUserOfUpdate(currentVersion: String?, userNotified: Boolean): Boolean {
        return when {
            currentVersion == null -> false
            !userNotified -> true
            else -> false
        }
    }

    private fun getMetadataUrl(): String {
        val repositoryUrl = config.applicationConfig.appRepositoryUrl
        var result = repositoryUrl
        if (!result.startsWith("http")) {
            result = "https://$result"
        }
        return "$result/metadata.properties"
    }

    override fun getApplicationVersionMetaData(): ApplicationVersionMetaData {
        return applicationVersionMetaDataDao.get()
    }

    /**
     * The companion must allow updates, and the chosen OS branch must then agree. One branch
     * always allows, one depends on whether the app bundle is writeable, and one always refuses.
     */
    override fun isAppUpdatable(): Boolean {
        return updateServiceCompanion.isAppUpdateEnabled() &&
                executeBasedOnTheOS(
                    { true },
                    { MacOSAppBundlePermissionsChecker.isAppBundleWriteable() },
                    { false })
    }

    override fun isForcedUpdate(): Boolean {
        return updateServiceCompanion.isForcedUpdate()
    }

    override suspend fun checkForUpdate(): Boolean {
        logger.debug{"Checking for update" }
        val newVersion: String?

        // get current version and log info
        val currentVersion = config.applicationConfig.appVersion;
        logger.debug { "Current app version: $currentVersion" }
        // The companion's version is only logged; the comparison below uses the configured
        // appVersion.
        if (updateServiceCompanion.isServiceAvailable()) {
            logger.debug { "Current app version reported by Conveyor: ${updateServiceCompanion.getCurrentVersion()}" }
        }

        // check for new app version
        val latestAppVersion = retrieveLatestVersion()

        // Null means the fetch or parse failed and was already logged, so this is reported as no
        // update.
        if (latestAppVersion == null) {
            return false
        }

        newVersion = latestAppVersion

        // Uses version-aware comparison, so "1.10" counts as newer than "1.9". An equal or older
        // remote version returns false.
        if (ComparableVersion(newVersion).compareTo(ComparableVersion(currentVersion)) > 0) {
            logger.info { "New app version available: $newVersion" }
            return true
        } else {
            logger.debug { "App already on latest version: $currentVersion" }
            return false;
        }
    }

    private suspend fun retrieveLatestVersion(): String? {
        try {
            if (updateServiceCompanion.isServiceAvailable()) {
                // The companion query runs on the IO dispatcher, and its answer is only logged.
                withContext(Dispatchers.IO) {
                    logger.debug { "Latest app version available reported by Conveyor: ${updateServiceCompanion.getLatestVersion()}" }
                }
            }
            val checkUrl = getMetadataUrl()
            logger.debug { "Checking repositoryUrl for version info $checkUrl"}
            val metadataContent = httpClient.get(checkUrl).body<String>()

            val metaDataProperties = Properties()
            // Properties.load is a blocking Java API, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                metaDataProperties.load(metadataContent.reader())
            }

            val result: String?
            if (metaDataProperties.containsKey("app.version")) {
                result = metaDataProperties.getProperty("app.version")
                latestVersion = result
            } else {
                // A missing key is thrown so that the catch below handles it like a network
                // failure.
                throw RuntimeException("Cannot find app.version key in download site metadata.properties")
            }

            return result
        } catch (t: Throwable) {
            logger.error("Error checking latest app version available", t)
            latestVersion = null
            return null
        }
    }

    override suspend fun performUpdate(): Boolean {
        if (updateServiceCompanion.isServiceAvailable()) {
            logger.info { "Performing update (using Conveyor)" }
            return updateServiceCompanion.performUpdate()
        } else {
            logger.info { "Performing update (using fallback method)" }

            // Any exception from the restart function is logged and reported as false.
            return try {
                restartFunction.execute()
                true
            } catch (t: Throwable) {
                logger.error("Error performing app update", t)
                false
            }
        }
    }

    override fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData) {
        applicationVersionMetaDataDao.update(applicationVersionMetaData)
        // Persists first, then derives the flow value from the same data.
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            applicationVersionMetaData.currentVersion,
            applicationVersionMetaData.userNotified
        )
    }

    override fun userNotified() {
        // Re-reads the DAO after the update, so the flow uses the stored currentVersion. Passing
        // true then always makes the flow false.
        applicationVersionMetaDataDao.update(
            this.getApplicationVersionMetaData().copy(userNotified = true))
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            this.getApplicationVersionMetaData().currentVersion,
            true
        )
    }

    override fun notifyUserOfUpdateAvailable() {
        // An atomic increment, so concurrent callers don't lose counts.
        _notifyUserOfUpdateAvailable.update { v -> v + 1 }
    }
}
