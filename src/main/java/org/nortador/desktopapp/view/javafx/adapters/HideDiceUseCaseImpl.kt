package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase

class HideDiceUseCaseImpl(
    private val diceViewModel: DiceViewModel,
) : HideDiceUseCase {
    override fun invoke() {
        diceViewModel.hideDice()
    }
}
