/*
 * A serializable ContextMessage that pairs a name and version with a BrowserInternalContext.
 */
package org.nortador.desktopapp.coresdk.agent

import kotlinx.serialization.Serializable

@Serializable
data class BrowserContext(
    override val name: String,
    override val version: String,
    val context: BrowserInternalContext
) : ContextMessage {
    /**
     * Getter with no backing field, so focus always mirrors the wrapped context and is not
     * serialized separately.
     */
    override val focus: Boolean
        get() = context.focus
}
