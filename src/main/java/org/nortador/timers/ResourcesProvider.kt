package org.nortador.timers

/** The localized texts the timers agent shows or speaks. */
interface ResourcesProvider {
    val whichTimer: String
    val missingDuration: String
    val alreadyShown: String
    val alreadyHide: String
    val alreadyRunning: String
    val alreadyPaused: String
    val errorMultipleTimers: String
    val errorTooLong: String
    val bathroom: String
    val snack: String
    val focus: String
}
