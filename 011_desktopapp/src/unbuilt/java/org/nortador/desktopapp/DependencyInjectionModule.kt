/*
 * Registers the desktop app's Koin singletons, a key-stroke mapper chosen by
 * KeyStrokeMapperFactory and a CognitoHelper, and offers a lookup for code outside Koin
 * components.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.nortador.desktopapp.http.CognitoHelper

const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

val desktopAppModule: Module = module {
  single(definition = KeyStrokeMapperFactory)
  single { CognitoHelper(get()) }
}

// Resolves an instance from the global Koin context outside of a KoinComponent
inline fun <reified T> getKoinInstance(params: Any? = null): T =
  object : KoinComponent {
    // Reading value triggers the lazy inject, passing params as one injection parameter.
    val value: T by inject { parametersOf(params) }
  }.value
