/*
 * Builds a MetricsLogLayout from the device data store, the login-state use case and the stage
 * config in the given scope, plus a coroutine scope fixed at construction.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

class MetricsLogLayoutFactory(private val logbackCoroutineScope: CoroutineScope) : Function2<Scope, ParametersHolder, MetricsLogLayout> {
    override fun invoke(scope: Scope, params: ParametersHolder): MetricsLogLayout {
        val dao = scope.get<DeviceDataDao>()
        val loginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        val config = scope.get<StageConfig>()
        // Unlike AppLogLayoutFactory, this factory resolves no ClientCore and does not pass one
        // on.
        return MetricsLogLayout(logbackCoroutineScope, loginStateUseCase, config, dao)
    }
}
