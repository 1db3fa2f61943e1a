/*
 * A startup callback that does nothing when invoked.
 */
package org.nortador.desktopapp

private object EmptyStartupCallback : () -> Unit {
    override fun invoke() {
    }
}
