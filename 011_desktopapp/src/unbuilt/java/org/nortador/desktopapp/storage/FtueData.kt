/*
 * Serializable record of two nullable Long values, completedOn and remindOn.
 */
package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
data class FtueData(
    val completedOn: Long?,
    val remindOn: Long?,
)
