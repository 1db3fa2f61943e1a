/*
 * Serializable delete command whose only property, action, defaults to SPACE_TENANTS_DELETE.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
class SpaceTenantsDeleteCommand(
    val action: String = "SPACE_TENANTS_DELETE",
)
