/*
 * Builds an AppLogLayout for Koin. It resolves the client core, device data DAO, login-state use
 * case and stage config from the scope, and adds the coroutine scope given to the constructor; the
 * parameters holder is ignored.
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
 * The coroutine scope is held here rather than resolved, so every layout this instance builds
 * shares it.
 */
internal class AppLogLayoutDefinition(private val logbackCoroutineScope: CoroutineScope): (Scope, ParametersHolder) -> AppLogLayout {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AppLogLayout {
        val clientCore = scope.get<ClientCore>()
        val deviceDataDao = scope.get<DeviceDataDao>()
        val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        val stageConfig = scope.get<StageConfig>()
        return AppLogLayout(logbackCoroutineScope, clientCore, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }
}
