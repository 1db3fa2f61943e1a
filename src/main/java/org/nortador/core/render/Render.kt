package org.nortador.core.render

/**
 * Something the cloud or an agent asks the client to show to the user.
 */
public sealed interface Render {
    public val title: String
    public val requestId: String
    public val kind: String?
}
