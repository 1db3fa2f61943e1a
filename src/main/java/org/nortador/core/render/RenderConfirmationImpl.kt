/*
 * Data-class implementation of RenderConfirmation holding a title, request id, nullable kind and
 * one Option.
 */
package org.nortador.core.render

internal data class RenderConfirmationImpl(
    override val title: String,
    override val requestId: String,
    override val kind: String?,
    override val option: RenderConfirmation.Option,
) : RenderConfirmation
