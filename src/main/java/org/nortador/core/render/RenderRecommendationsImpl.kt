/*
 * Data-class implementation of RenderRecommendations carrying a title, request id, nullable kind
 * and the options list; equality and hashing include that list.
 */
package org.nortador.core.render

internal data class RenderRecommendationsImpl(
    override val title: String,
    override val recommendations: List<RenderRecommendations.Option>,
    override val requestId: String,
    override val kind: String?,
) : RenderRecommendations
