package org.nortador.sharedui.dice.domain

/** One die thrown: its number of [sides] and the face it shows. */
data class DiceResult(val sides: Int, val result: Int)
