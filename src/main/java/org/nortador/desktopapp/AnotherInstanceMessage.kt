/*
 * Supplies the fixed message shown when another app instance is running.
 */
package org.nortador.desktopapp

private object AnotherInstanceMessage : () -> Any? {
    override fun invoke(): Any? {
        return "Could not start because there is another Nortador Origin app running"
    }
}
