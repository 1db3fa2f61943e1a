/*
 * Supplies a Koin definition that builds a GetDateTimeUtterance around a
 * DateTimeUtteranceProvider, resolving both provider arguments from the current scope by type.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.personality.DateTimeUtteranceProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance

internal val DateTimeUtteranceDefinition: Definition<GetDateTimeUtterance> = {
    GetDateTimeUtterance(DateTimeUtteranceProvider(get(), get()))
}
