/*
 * Supplies a StageConfig for Koin with the automatic chat-ending duration set to one minute;
 * nothing is read from the scope.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.minutes
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig

object StageConfigDefinition : (Scope, ParametersHolder) -> StageConfig {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
        StageConfig(
            autoEndChatDuration = 1.minutes
        )
}
