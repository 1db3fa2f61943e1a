/*
 * Declares a single callable action that takes no arguments and returns nothing.
 */
package org.nortador.sharedui.viewmodels.usecases

interface OpenScreenSelectionPage {

    operator fun invoke()

}
