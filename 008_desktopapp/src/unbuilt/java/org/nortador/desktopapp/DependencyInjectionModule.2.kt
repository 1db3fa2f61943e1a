/*
 * Declares the Koin modules and two lookup helpers. desktopAppModule registers each factory object
 * as a single: it runs on first request and later lookups reuse that result.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.module

const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

val startupModule = module {
}

val desktopAppModule = module {
    // In a definition lambda, this is the Scope and it the ParametersHolder, matching each
    // factory's invoke.
    single { NortadorRestServicesClientFactory(this, it) }
    single { NativeVolumeControllerFactory(this, it) }
    single { VolumeStreamHelperFactory(this, it) }
    single { MuteStreamHelperFactory(this, it) }
    single { AudioStreamControllerFactory(this, it) }
    single { DateTimeProviderFactory(this, it) }
    single { GetDateTimeUtteranceFactory(this, it) }
    single { PersonalityAgentFactory(this, it) }
    single { CreateTimerFactory(this, it) }
    single { UserInputEventStreamFactory(this, it) }
    single { TimerRingerFactory(this, it) }
}

/**
 * Reading value forces the lazy inject at once; non-null params is passed as one parameter, null
 * as none. The qualified variant works the same.
 */
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject { if (params != null) parametersOf(params) else parametersOf() }
    }.value

inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject(qualifier) { if (params != null) parametersOf(params) else parametersOf() }
    }.value
