/*
 * Assembles the recommendation metric tracker from the analytics logger, the user transcription
 * observer and the remote button provider, plus a coroutine scope that it creates itself.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

internal object RecommendationMetricTrackerDefinition :
    (Scope, ParametersHolder) -> RecommendationMetricTrackerImpl {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): RecommendationMetricTrackerImpl {
        // Each call makes a fresh CoroutineScope. Its SupervisorJob keeps one failed child
        // coroutine from cancelling the others, and its work runs on Dispatchers.IO.
        return RecommendationMetricTrackerImpl(
            analyticsLogger = scope.get<AnalyticsLogger>(),
            observeUserTranscriptionUseCase = scope.get<ObserveUserTranscriptionUseCase>(),
            rcuButtonProvider = scope.get<RcuButtonProvider>(),
            coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }
}
