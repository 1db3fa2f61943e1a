/*
 * Checks a remote repository for a newer application version, starts an update through a restart
 * function, and tracks whether the user still has to be told about the recorded version. A state
 * flow holding the notify flag is seeded in the constructor from the stored metadata. Both write
 * methods update the DAO and then recompute the flag, so observers follow what this class stores.
 * Update checks download `metadata.properties`, parse it, and compare versions; any failure is
 * logged and reported as no update.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.StringReader
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KotlinLogging
import org.apache.maven.artifact.versioning.ComparableVersion
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

class UpdateServiceImpl(
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val restartFunction: RestartFunction,
    private val applicationVersionMetaDataDao: ApplicationVersionMetaDataDao,
) : UpdateService {

    private val logger = KotlinLogging.logger { }

    /**
     * Set only in the init block and the two write methods, and exposed read-only through
     * `notifyUserOfUpdate`.
     */
    private val _notifyUserOfUpdate: MutableStateFlow<Boolean>

    init {
        val applicationUpdateData = applicationVersionMetaDataDao.get()
        _notifyUserOfUpdate = MutableStateFlow(
            calcNotifyUserOfUpdate(
                applicationUpdateData.currentVersion,
                applicationUpdateData.userNotified
            )
        )
    }

    /**
     * For example, ("1.2", false) gives true, (null, false) gives false and ("1.2", true) gives
     * false.
     */
    private fun calcNotifyUserOfUpdate(currentVersion: String?, userNotified: Boolean): Boolean {
        return currentVersion != null && !userNotified
    }

    override val notifyUserOfUpdate: Flow<Boolean> = _notifyUserOfUpdate.asStateFlow()

    /**
     * Reads the DAO on every access instead of caching, so callers see the latest stored values.
     */
    override val applicationVersionMetaData: ApplicationVersionMetaData
        get() = applicationVersionMetaDataDao.get()

    override suspend fun checkForUpdate(): Boolean {
        logger.debug { "Checking for update" }
        val currentVersion = config.applicationConfig.appVersion
        logger.debug { "Current app version: $currentVersion" }

        try {
            val metadataUrl = config.applicationConfig.appRepositoryUrl + "/metadata.properties"
            logger.debug { "Checking repositoryUrl for version info $metadataUrl" }
            val response = httpClient.get(metadataUrl).body<String>()
            val metaDataProperties = Properties()

            // `Properties.load` is blocking reader I/O, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                metaDataProperties.load(StringReader(response))
            }

            if (!metaDataProperties.containsKey("app.version")) {
                throw RuntimeException("Cannot find app.version key in download site metadata.properties")
            }

            // `ComparableVersion` uses Maven ordering, so "1.10" counts as newer than "1.9". Only
            // a strictly greater remote version returns true; equal or older falls through to
            // false.
            val latestVersion = metaDataProperties.getProperty("app.version")
            // Compare the latest version with the current version
            if (ComparableVersion(latestVersion).compareTo(ComparableVersion(currentVersion)) > 0) {
                logger.info { "New app version available: $latestVersion" }
                return true
            } else {
                logger.debug { "App already on latest version: $currentVersion" }
            }
        } catch (t: Throwable) {
            // Network, parsing and missing-key errors all end up here, so a false result cannot be
            // told apart from already being current.
            logger.error("Error checking latest app version available", t)
        }
        return false
    }

    override suspend fun performUpdate() {
        logger.info { "Performing update" }
        try {
            // A failure is logged and not rethrown, so the caller always sees a normal return.
            restartFunction.execute()
        } catch (t: Throwable) {
            logger.error("Error performing app update", t)
        }
    }

    override fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData) {
        applicationVersionMetaDataDao.update(
            applicationVersionMetaData.currentVersion,
            applicationVersionMetaData.userNotified
        )
        // Uses the values just written, so the flag matches the stored data.
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            applicationVersionMetaData.currentVersion,
            applicationVersionMetaData.userNotified
        )
    }

    override fun userNotified() {
        // Keeps the stored current version and only marks the user as notified. Because
        // `userNotified` is passed as true, the recomputed flag is always false.
        applicationVersionMetaDataDao.update(
            applicationVersionMetaData.currentVersion,
            true
        )
        _notifyUserOfUpdate.value = calcNotifyUserOfUpdate(
            applicationVersionMetaData.currentVersion,
            true
        )
    }
}
