/*
 * Wraps a Koin lookup of PreferencesMigrator, with an optional qualifier and parameter supplier,
 * as a no-argument function whose invoke returns non-null.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator

class PreferencesMigratorResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> PreferencesMigrator? {
    /**
     * Narrows the nullable function type's result to non-null.
     */
    override fun invoke(): PreferencesMigrator {
        return thisInject.get<PreferencesMigrator>(qualifier, parameters)
    }
}
