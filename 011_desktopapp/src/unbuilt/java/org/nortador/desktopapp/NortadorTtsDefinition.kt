/*
 * Koin definition lambda that chooses the text-to-speech endpoint from the configured application
 * environment and builds a NortadorTtsImpl with that URL.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.core.tts.TtsUrl
import org.nortador.desktopapp.config.AppEnvironment
import org.nortador.desktopapp.config.StageConfig

val NortadorTtsDefinition : Scope.(ParametersHolder) -> NortadorTtsImpl = provide@ {
    val environment = get<StageConfig>().applicationConfig.appEnv
    // This when is an expression with no else branch, so it must cover every AppEnvironment entry.
    // A new entry will not compile until it is mapped here. LOCAL and DEV both map to the
    // Development URL.
    val url = when(environment) {
        AppEnvironment.LOCAL -> TtsUrl.Development
        AppEnvironment.DEV -> TtsUrl.Development
        AppEnvironment.STG -> TtsUrl.Staging
        AppEnvironment.PRE -> TtsUrl.PreProduction
        AppEnvironment.PROD -> TtsUrl.Production
    }
    NortadorTtsImpl(
        nortadorTtsUrl = url
    )
}
