package org.nortador.desktopapp.service

/**
 * Finds out whether another desktop app already runs on this machine, and which one.
 */
interface OtherDARunningService {
    val isMutexOwnedByAnotherInstance: Boolean

    suspend fun isNortadorPortInUse(): Boolean

    suspend fun isAnotherOriginInstance(): Boolean

    suspend fun isSCInstance(): Boolean

    suspend fun bringOtherOriginInstanceToFront(): Boolean
}
