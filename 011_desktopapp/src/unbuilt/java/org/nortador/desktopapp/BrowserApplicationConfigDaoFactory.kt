/*
 * Builds the transition config DAO for Koin from the boolean qualified as modern_preferences, the
 * entity store and the preferences file storage.
 */
package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.transitionimpl.BrowserApplicationConfigDaoTransitionImpl

private object BrowserApplicationConfigDaoFactory : Function2<Scope, ParametersHolder, BrowserApplicationConfigDaoTransitionImpl> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BrowserApplicationConfigDaoTransitionImpl {
        // The entity store is wrapped in lazy, so the scope is asked for it only when the DAO
        // first reads that value, not when this factory runs.
        return BrowserApplicationConfigDaoTransitionImpl(
            scope.get<Boolean>(qualifier = named("modern_preferences")),
            lazy { scope.get<TransientEntityStore>() },
            scope.get<PreferencesFileStorage>()
        )
    }
}
