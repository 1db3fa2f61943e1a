/*
 * Reports whether the core client is connected with a space as a boolean StateFlow. Each distinct
 * value goes to the circuit breaker use case before it is emitted, and each false is held back by
 * the debounce time. The first value is read straight from the current state, and the flow is
 * shared eagerly in scope, which defaults to the IO dispatcher.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import org.nortador.core.ClientCore
import org.nortador.core.Connected
import org.nortador.core.Connecting
import org.nortador.core.Idle
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase

class ObserveConnectionStateUseCaseImpl(
  private val coreClient: ClientCore,
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),

  internal val observeConnectionStateCircuitBreakerUseCase: ObserveConnectionStateCircuitBreakerUseCase
) : ObserveConnectionStateUseCase {
  companion object {
    internal val DISCONNECT_DEBOUNCE_TIME_OUT = 5.seconds
  }

  override val isConnected: StateFlow<Boolean> by lazy {
      // The flow is built once, on the first read of isConnected, and started eagerly in scope.
      val isConnected =
        coreClient.connectionState.map {
          // A Connected state with a null spaceId still maps to false.
          when (it) {
            is Connected -> it.spaceId != null
            is Connecting -> false
            Idle -> false
          }
        }
          .distinctUntilChanged()
          .transform {
            // Hold back a disconnect for a while before reporting it
            if (!it) {
              // The transform runs in sequence, so newer states wait until this delay ends, and
              // the false is still emitted even if a true follows.
              delay(DISCONNECT_DEBOUNCE_TIME_OUT)
            }
            observeConnectionStateCircuitBreakerUseCase.update(it)
            emit(it)
          }

      // This uses the same rule as the mapping above, but with no delay.
      val initialValue = (coreClient.connectionState.value as? Connected)?.spaceId != null
      observeConnectionStateCircuitBreakerUseCase.update(initialValue)
      isConnected.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = initialValue
      )
    }
}
