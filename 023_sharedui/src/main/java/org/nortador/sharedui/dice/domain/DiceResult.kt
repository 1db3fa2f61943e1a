package org.nortador.sharedui.dice.domain

/**
 * One rolled die: how many sides it has and the side it landed on.
 */
data class DiceResult(val sides: Int, val result: Int)
