/*
 * Supplies a Koin definition that builds a UserInputEventStream from the keyEventPropagator of the
 * KeyEventProcessor resolved in the same scope.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.timer.UserInputEventStream

internal val UserInputEventStreamDefinition: Definition<UserInputEventStream> = {
    UserInputEventStream(get<KeyEventProcessor>().keyEventPropagator)
}
