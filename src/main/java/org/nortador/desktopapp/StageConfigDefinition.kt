/*
 * Produces a StageConfig from a one-minute duration and the region stored in
 * PreferencesFileStorage.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object StageConfigDefinition : (Scope, ParametersHolder) -> StageConfig {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StageConfig {
        // checkNotNull throws IllegalStateException when no region is stored, so StageConfig
        // cannot be built until the preferences hold one.
        return StageConfig(
            1.toDuration(DurationUnit.MINUTES),
            checkNotNull(scope.get<PreferencesFileStorage>().region)
        )
    }
}
