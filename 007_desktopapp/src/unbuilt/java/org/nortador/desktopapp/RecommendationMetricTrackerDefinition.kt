/*
 * Koin definition for RecommendationMetricTrackerImpl, wiring in analytics logging, observed user
 * transcriptions and remote button input.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.definition.Definition
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * Each invocation creates a new CoroutineScope on Dispatchers.IO; its SupervisorJob means a
 * failing child coroutine does not cancel the scope or its other children.
 */
private val RecommendationMetricTrackerDefinition: Definition<RecommendationMetricTrackerImpl> = {
    RecommendationMetricTrackerImpl(
        get<AnalyticsLogger>(),
        get<ObserveUserTranscriptionUseCase>(),
        get<RcuButtonProvider>(),
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )
}
