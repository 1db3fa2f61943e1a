/*
 * Typed wrapper that passes all Flow behaviour to the wrapped event flow.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.Flow

@JvmInline
value class UserInputEventStream(private val userInputEvents: Flow<Any>) : Flow<Any> by userInputEvents
