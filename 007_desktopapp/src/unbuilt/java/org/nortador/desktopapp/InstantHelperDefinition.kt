/*
 * Koin definition creating InstantHelper from the StageConfig resolved in the current scope.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.InstantHelper

private val InstantHelperDefinition: Definition<InstantHelper> = {
    InstantHelper(get<StageConfig>())
}
