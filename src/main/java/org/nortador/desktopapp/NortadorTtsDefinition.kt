/*
 * Koin definition that creates a NortadorTtsImpl. Its base URL is the ttsUrl of the environment
 * config in the scope's StageConfig, read once when the definition runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig

internal object NortadorTtsDefinition : Function2<Scope, ParametersHolder, NortadorTtsImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NortadorTtsImpl =
        NortadorTtsImpl(
            baseUrl = scope.get<StageConfig>().environmentConfig.ttsUrl,
        )
}
