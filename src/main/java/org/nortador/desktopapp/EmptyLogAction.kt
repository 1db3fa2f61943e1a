/*
 * A do-nothing callback whose invocation has no effect and returns Unit.
 */
package org.nortador.desktopapp

private object EmptyLogAction : () -> Unit {

    override fun invoke() { /* empty implementation */ }
}
