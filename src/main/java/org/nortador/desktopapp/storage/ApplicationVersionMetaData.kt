/*
 * Serializable version record: current version, notified flag, and optional update-attempt fields
 * that default to null.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationVersionMetaData(
    val currentVersion: String?,
    val userNotified: Boolean,
    val tryingUpdateToVersion: String? = null,
    val tryingUpdateInstant: Long? = null,
    val tryingUpdateAttempt: Int? = null,
)
