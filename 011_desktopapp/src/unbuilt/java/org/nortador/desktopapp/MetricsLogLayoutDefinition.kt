/*
 * Builds a MetricsLogLayout from the device data DAO, login-state use case and stage config in the
 * Koin scope, plus the constructor's coroutine scope. Unlike AppLogLayoutDefinition, it needs no
 * ClientCore.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Each invocation builds a new layout, and all of them share the one coroutine scope held here.
 */
internal class MetricsLogLayoutDefinition(private val logbackCoroutineScope: CoroutineScope): (Scope, ParametersHolder) -> MetricsLogLayout {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MetricsLogLayout {
        val deviceDataDao = scope.get<DeviceDataDao>()
        val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        val stageConfig = scope.get<StageConfig>()
        return MetricsLogLayout(logbackCoroutineScope, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }
}
