package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.storage.ApplicationVersionMetaData

/**
 * checkForUpdate and performUpdate suspend, so call them from a coroutine; the save and notify
 * calls do not.
 */
interface UpdateService {

    /**
     * Shows the availability of the update
     */
    val notifyUserOfUpdate: Flow<Boolean>

    /**
     * Metadata of the application versions
     */
    fun getApplicationVersionMetaData(): ApplicationVersionMetaData

    /**
     * Check if an update is available
     */
    suspend fun checkForUpdate(): Boolean

    /**
     * Performs the update installation
     */
    suspend fun performUpdate(): Boolean

    /**
     * Saves the given application version metadata
     */
    fun saveApplicationUpdateData(applicationVersionMetaData: ApplicationVersionMetaData)

    /**
     * Records that the user has been notified of the update
     */
    fun userNotified()

    /**
     * Counts the requests to tell the user that an update is available
     */
    val notifyUserOfUpdateAvailable: Flow<Int>

    /**
     * The newest version found by the last check, or null
     */
    val latestVersion: String?

    fun isAppUpdatable(): Boolean

    fun isForcedUpdate(): Boolean

    fun notifyUserOfUpdateAvailable()
}
