/*
 * Bundles a JavaFX Screen, an integer index and a screen list into one value-compared data class.
 */
package org.nortador.sharedui.viewmodels.usecases

import javafx.stage.Screen

data class ScreenState(val screen: Screen, val screenIndex: Int, val screens: List<Screen>)
