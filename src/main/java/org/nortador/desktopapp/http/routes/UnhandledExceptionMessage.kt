/*
 * Exposed as a Function0 that returns the same fixed message on every invoke.
 */
package org.nortador.desktopapp.http.routes

private object UnhandledExceptionMessage : Function0<String> {
    override fun invoke(): String = "Unhandled exception in instance IPC websocket"
}
