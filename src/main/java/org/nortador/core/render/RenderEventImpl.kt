/*
 * Data-class implementation of RenderEvent with only a title, request id and nullable kind.
 */
package org.nortador.core.render

internal data class RenderEventImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?,
) : RenderEvent
