/*
 * Decides whether a newer build of the app exists, performs the update, and tracks in stored
 * metadata whether the user has been told. checkForUpdate compares the configured app version with
 * the "app.version" entry of a metadata.properties file fetched over HTTP, caching the fetched
 * value in latestVersion. performUpdate uses the companion service when it reports itself
 * available and otherwise runs the restart function. Two state flows carry notification state: one
 * derived from the persisted metadata, and one counter bumped whenever an available update should
 * be announced.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url

import java.io.StringReader
import java.util.Properties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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

    /**
     * A counter rather than a boolean, because a StateFlow drops equal values. Each increment is a
     * distinct emission, so repeated announcements all reach collectors.
     */
    private val _notifyUserOfUpdateAvailable = MutableStateFlow(0)
    override val notifyUserOfUpdateAvailable: Flow<Int> = _notifyUserOfUpdateAvailable.asStateFlow()

    /**
     * True only when a current version is recorded and the user has not been notified. For
     * example, ("1.2", false) gives true, while (null, false) gives false.
     */
    private fun calcNotifyUserOfUpdate(currentVersion: String?, userNotified: Boolean): Boolean {
        return currentVersion?.let { !userNotified } ?: false
    }

    private val _notifyUserOfUpdate: MutableStateFlow<Boolean>
    override val notifyUserOfUpdate: Flow<Boolean>

    /**
     * The initial value comes from the DAO during construction, so stored metadata must be
     * readable before this object is built.
     */
    init {
        val applicationUpdateData = applicationVersionMetaDataDao.get()
        _notifyUserOfUpdate = MutableStateFlow(
            calcNotifyUserOfUpdate(
                applicationUpdateData.currentVersion,
                applicationUpdateData.userNotified
            )
        )
        notifyUserOfUpdate = _notifyUserOfUpdate.asStateFlow()
    }

    override var latestVersion: String? = null
        private set

    private val logger = KotlinLogging.logger {}

    private fun getMetadataUrl(): String {
        val appRepoUrl = config.applicationConfig.appRepositoryUrl
        val protocolPrefixedAppRepoUrl = if (appRepoUrl.startsWith("http")) appRepoUrl else
            "https://$appRepoUrl"
        return "$protocolPrefixedAppRepoUrl/metadata.properties"
    }

    override fun getApplicationVersionMetaData(): ApplicationVersionMetaData {
        return applicationVersionMetaDataDao.get()
    }

    /**
     * Both the companion's flag and the per-OS check must pass. The first branch always allows the
     * update, the MacOS bundle branch requires a writable app bundle, and the last branch refuses.
     */
    override fun isAppUpdatable(): Boolean {
        return updateServiceCompanion.isAppUpdateEnabled() && executeBasedOnTheOS(
            { true },
            { MacOSAppBundlePermissionsChecker.isAppBundleWriteable() },
            { false }
        )
    }

    override fun isForcedUpdate(): Boolean {
        return updateServiceCompanion.isForcedUpdate()
    }


    /**
     * Check if there are app updates available.
     *
     * @return true if a new update is available; false otherwise
     */
    override suspend fun checkForUpdate(): Boolean {
        logger.debug { "Checking for app updates..." }

        val currentVersion = config.applicationConfig.appVersion

        logger.debug { "App current version: $currentVersion" }

        // The companion's current version is only logged. The comparison below uses the configured
        // version.
        if(updateServiceCompanion.isServiceAvailable()) {
            logger.debug { "Current app version reported by Conveyor: ${updateServiceCompanion.getCurrentVersion()}" }
        }

        // Any fetch or parse failure yields null, so the check reports no update.
        val latestVersion = retrieveLatestVersion() ?: return false

        // Maven ordering compares numerically and by qualifier. So "1.10" ranks above "1.9", and
        // "1.0-SNAPSHOT" ranks below "1.0".
        val availableCurrentVersion = ComparableVersion(currentVersion)
        val availableLatestVersion = ComparableVersion(latestVersion)

        return if (availableLatestVersion > availableCurrentVersion) {
            logger.info { "New app version available: $latestVersion" }
            true
        } else {
            logger.debug { "App already on latest version: $currentVersion" }
            false
        }
    }

    /**
     * On success this sets the public latestVersion property, and on any failure it clears it. So
     * the property always reflects the last attempt.
     */
    private suspend fun retrieveLatestVersion(): String? {
        return try {
            if(updateServiceCompanion.isServiceAvailable()) {
                withContext(Dispatchers.IO) {
                    logger.debug { "Latest app version available reported by Conveyor: ${updateServiceCompanion.getLatestVersion()}" }
                }
            }

            val metadataUrl = getMetadataUrl()
            logger.debug { "Checking repositoryUrl for version info $metadataUrl" }

            val str = httpClient.get() {
                url(metadataUrl)
            }.body<String>()

            val appMetaDataProps = Properties()
            withContext(Dispatchers.IO) {
                appMetaDataProps.load(StringReader(str))
            }


            // A missing key throws into the catch below, which is treated like a network error.
            if (appMetaDataProps.containsKey("app.version")) {
                appMetaDataProps.getProperty("app.version")
                    .also {
                        this@UpdateServiceImpl.latestVersion = it
                    }
            } else throw RuntimeException("Cannot find app.version key in download site metadata.properties")
        } catch (t: Throwable) {
            logger.error("Error checking latest app version available", t)
            latestVersion = null
            null
        }
    }

    /**
     * The companion path returns its result directly without catching exceptions. The fallback
     * returns true whenever the restart function completes without throwing.
     */
    override suspend fun performUpdate(): Boolean {
        if(updateServiceCompanion.isServiceAvailable()) {
            logger.info { "Performing update (using Conveyor)" }
            return updateServiceCompanion.performUpdate()
        } else {
            logger.info { "Performing update (using fallback method)" }
            try {
                restartFunction.execute()
            } catch (t: Throwable) {
                logger.error("Error performing app update", t)
                return false
            }
            return true
        }
    }

    /**
     * The flow is recomputed from the values just saved, so subscribers stay consistent with
     * storage.
     */
    override fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData) {
        applicationVersionMetaDataDao.update(applicationVersionMetaData)
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            applicationVersionMetaData.currentVersion,
            applicationVersionMetaData.userNotified
        )
    }

    override fun userNotified() {
        // The metadata is read back after the write to get currentVersion. With the flag forced
        // true, the flow becomes false.
        applicationVersionMetaDataDao.update(this.getApplicationVersionMetaData().copy(userNotified = true))
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            this.getApplicationVersionMetaData().currentVersion,
            true
        )
    }

    override fun notifyUserOfUpdateAvailable() {
        // update applies the increment atomically, so concurrent calls are not lost.
        _notifyUserOfUpdateAvailable.update { it + 1 }
    }


}
