/*
 * Creates a LoggingEventDaoModernImpl for Koin, backed by the SqliteDatabase found in the
 * requesting scope. Resolution throws a Koin exception if no SqliteDatabase definition is
 * registered.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

internal object LoggingEventDaoDefinition : (Scope, ParametersHolder) -> LoggingEventDaoModernImpl {

    override fun invoke(scopeInstance: Scope, parameters: ParametersHolder): LoggingEventDaoModernImpl {
        return LoggingEventDaoModernImpl(scopeInstance.get<SqliteDatabase>())
    }
}
