/*
 * Creates a coroutine scope bound to the JavaFX application thread.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * SupervisorJob stops one failing child from cancelling its siblings, and immediate runs code
 * inline when it is already on that thread.
 */
internal val CoroutineScopeFactory = { _: Scope, _: ParametersHolder ->
    CoroutineScope(SupervisorJob() + Dispatchers.JavaFx.immediate)
}
