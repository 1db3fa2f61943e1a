package org.nortador.sharedui.viewmodels.usecases

/**
 * invoke lacks the operator modifier, so callers must write invoke() explicitly.
 */
interface ShowProductSelector {

    /** Opens the product selector */
    fun invoke()
}
