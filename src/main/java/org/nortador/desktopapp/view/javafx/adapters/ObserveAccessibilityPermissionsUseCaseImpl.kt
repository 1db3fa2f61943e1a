/*
 * Reports whether accessibility permissions are granted as a state flow that only begins checking
 * after onPermissionsRequested sets a shared flag. Once the flag is set, the flow polls the
 * permissions, emits false until they are granted, then emits true and finishes.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import mu.KotlinLogging
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import kotlin.time.Duration.Companion.seconds

class ObserveAccessibilityPermissionsUseCaseImpl(
    accessibilityPermissions: AccessibilityPermissions,
    scope: CoroutineScope,
) : ObserveAccessibilityPermissionsUseCase {
    private val logger = KotlinLogging.logger {}
    /**
     * Never set back to false, so each restart of the upstream flow after a request goes straight
     * to polling.
     */
    private val permissionsRequested = MutableStateFlow(false)

    /**
     * WhileSubscribed stops the poll when the last collector leaves and restarts the whole block
     * on the next one.
     */
    override val accessibilityPermissionsAreGranted = flow {
        // Waits until permissions have been requested; until then nothing is emitted, so
        // the state keeps its initial true.
        permissionsRequested.first { it }
        @Suppress("LoopWithTooManyJumpStatements")
        while (!accessibilityPermissions.hasPermissions()) {
            logger.debug { "Accessibility permissions granted not granted" }
            emit(false)
            // Polls once per second until granted, emitting false on each round.
            delay(1.seconds)
        }
        emit(true)
        logger.debug { "Accessibility permissions granted" }
    }.stateIn(scope, started = SharingStarted.WhileSubscribed(), initialValue = true)

    override fun onPermissionsRequested() {
        logger.debug { "Accessibility permissions requested" }
        // Releases the first { it } wait in any upstream collection that is already running.
        permissionsRequested.value = true
    }
}
