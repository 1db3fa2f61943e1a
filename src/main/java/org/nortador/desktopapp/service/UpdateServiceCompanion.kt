package org.nortador.desktopapp.service

/**
 * The installer's own update service, where the installation has one.
 */
interface UpdateServiceCompanion {
    fun isServiceAvailable(): Boolean
    fun isAppUpdateEnabled(): Boolean
    fun isForcedUpdate(): Boolean
    fun getCurrentVersion(): String?
    fun getLatestVersion(): String?
    fun performUpdate(): Boolean
}
