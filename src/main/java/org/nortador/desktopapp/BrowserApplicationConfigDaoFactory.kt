/*
 * Builds the browser application config DAO for Koin on the preferences file storage resolved from
 * the same scope, and ignores the Koin parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.BrowserApplicationConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object BrowserApplicationConfigDaoFactory : (Scope, ParametersHolder) -> BrowserApplicationConfigDaoModernImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BrowserApplicationConfigDaoModernImpl =
        BrowserApplicationConfigDaoModernImpl(
            scope.get<PreferencesFileStorage>(),
        )
}
