/*
 * Serializable model whose space id is nested inside a tenant object.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

@Serializable
data class SpaceIdResponse2(
    val tenant: Tenant
) {
    /**
     * Annotated too, because serializing the outer class needs this serializer.
     */
    @Serializable
    data class Tenant(
        val spaceId: String
    )
}
