/*
 * Wraps an untyped event flow in its own type, delegating collection to it.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.Flow

@JvmInline
public value class UserInputEventStream(
    private val userInputEvents: Flow<Any>,
) : Flow<Any> by userInputEvents
