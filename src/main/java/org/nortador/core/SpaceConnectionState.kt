package org.nortador.core

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import org.nortador.common.RetryParams
import org.nortador.common.attemptError
import org.nortador.common.runWithRetry
import org.nortador.core.spacecontextservice.SpaceContextService
import org.slf4j.Logger
import org.nortador.core.cloudclient.Connected as SocketConnected
import org.nortador.core.cloudclient.Connecting as SocketConnecting
import org.nortador.core.cloudclient.Idle as SocketIdle

private val SPACE_RETRY = RetryParams(1.seconds, 30.seconds)

/**
 * The client core's state: on every new connection [openSpace] creates or joins the space,
 * retried with back-off while the connection lasts.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun SpaceContextService.spaceConnectionState(log: Logger, openSpace: suspend () -> String): StateFlow<ConnectionState> =
    connectionState.transformLatest { state ->
        when (state) {
            is SocketConnected -> {
                emit(Connected(null))
                val spaceId = runWithRetry(SPACE_RETRY, { t, attempt, params -> log.attemptError("Failed to open the space", t, attempt, params) }) {
                    openSpace()
                }
                log.info("In space $spaceId")
                emit(Connected(spaceId))
            }
            is SocketConnecting -> emit(Connecting(state.cause))
            is SocketIdle -> emit(Idle)
        }
    }.stateIn(this, SharingStarted.Eagerly, Idle)
