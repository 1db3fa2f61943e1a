/*
 * A suspending check that always answers false without doing any work.
 */
package org.nortador.desktopapp.view.javafx.adapters

internal class InstallDriverCheckLambda : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return false
    }
}
