package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

/**
 * An agent of a tenant, as listed in the space commands.
 */
@Serializable
data class SpaceAgent(
    val name: String,
    val version: String,
    val platform: String,
    val interactionLevel: String,
)

/**
 * The space id as sent by the cloud, without surrounding blanks.
 */
fun String.parseSpaceId(): String = trim().also { require(it.isNotEmpty()) { "Blank space id" } }
