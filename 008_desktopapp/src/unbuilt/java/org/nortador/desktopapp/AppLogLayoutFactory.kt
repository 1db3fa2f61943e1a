/*
 * Builds an AppLogLayout from four dependencies taken from the given scope, plus a coroutine scope
 * fixed when the factory is constructed; the parameters holder is ignored.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * The coroutine scope is not resolved from the container, so each registration of this factory
 * chooses the scope the layout runs on.
 */
class AppLogLayoutFactory(private val logbackCoroutineScope: CoroutineScope) : Function2<Scope, ParametersHolder, AppLogLayout> {
    override fun invoke(scope: Scope, params: ParametersHolder): AppLogLayout {
        val core = scope.get<ClientCore>()
        val dao = scope.get<DeviceDataDao>()
        val loginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        val config = scope.get<StageConfig>()
        return AppLogLayout(logbackCoroutineScope, core, loginStateUseCase, config, dao)
    }
}
