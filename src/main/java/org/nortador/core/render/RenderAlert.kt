package org.nortador.core.render

/**
 * [Render] telling the user that a request failed or was refused.
 */
public interface RenderAlert : Render

internal data class RenderAlertImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?,
) : RenderAlert
