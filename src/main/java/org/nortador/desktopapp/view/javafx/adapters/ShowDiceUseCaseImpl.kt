package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.viewmodels.DiceViewModel
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase

class ShowDiceUseCaseImpl(
    private val diceViewModel: DiceViewModel,
) : ShowDiceUseCase {
    override fun invoke(results: List<DiceResult>) {
        diceViewModel.showDice(results)
    }
}
