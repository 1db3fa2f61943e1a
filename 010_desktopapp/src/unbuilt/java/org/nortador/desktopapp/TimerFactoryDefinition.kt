/*
 * Supplies a Koin definition that wraps a newly constructed TimerFactoryImpl in a CreateTimer
 * every time the definition runs.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerFactoryImpl

internal val TimerFactoryDefinition: Definition<CreateTimer> = { CreateTimer(TimerFactoryImpl()) }
