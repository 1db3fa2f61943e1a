package org.nortador.desktopapp.coresdk.agent

/**
 * Context an agent outside the client core reports: its name, version and whether it has focus.
 */
interface ContextMessage {
    val name: String
    val version: String
    val focus: Boolean
}
