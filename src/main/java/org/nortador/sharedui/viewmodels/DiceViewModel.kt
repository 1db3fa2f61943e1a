package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.utils.BaseViewModelImpl

/** The dice on screen; none while the dice are hidden. */
data class DiceState(val results: List<DiceResult> = emptyList())

class DiceViewModel(viewModelScope: CoroutineScope) : BaseViewModelImpl(viewModelScope) {
    private val _diceState = MutableStateFlow(DiceState())
    val diceState: StateFlow<DiceState> = _diceState.asStateFlow()

    fun showDice(results: List<DiceResult>) {
        _diceState.value = DiceState(results)
    }

    fun hideDice() {
        _diceState.value = DiceState()
    }
}
