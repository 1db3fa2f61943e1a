/*
 * Gives each JavaFX application subclass a coroutine scope bound to the FX thread.
 */
package org.nortador.sharedui.utils

import javafx.application.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx

abstract class JavaFxBaseApp : Application() {
    /**
     * The SupervisorJob keeps one failed child from cancelling the others, and immediate runs work
     * in place when already on the FX thread.
     */
    val lifecycleScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
}
