/*
 * Builds RecommendationMetricTrackerImpl from the scope's analytics logger, transcription use case
 * and RCU button provider. It gives the tracker a coroutine scope that is created fresh on each
 * call.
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

internal object RecommendationMetricTrackerFactory :
    (Scope, ParametersHolder) -> RecommendationMetricTrackerImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RecommendationMetricTrackerImpl {
        // SupervisorJob keeps one failed child coroutine from cancelling the tracker's other work,
        // and Dispatchers.IO runs that work on the blocking-I/O thread pool.
        return RecommendationMetricTrackerImpl(
            scope.get<AnalyticsLogger>(),
            scope.get<ObserveUserTranscriptionUseCase>(),
            scope.get<RcuButtonProvider>(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }
}
