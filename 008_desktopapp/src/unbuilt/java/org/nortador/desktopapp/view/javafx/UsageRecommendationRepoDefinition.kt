/*
 * Serves as a Koin definition: invoke resolves a RecommendationSettingsDao from the scope and
 * wraps it in a new UsageRecommendationRepoImpl, while parameters passed at lookup time go unused.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.recommendations.RecommendationSettingsDao
import org.nortador.desktopapp.recommendations.UsageRecommendationRepoImpl

internal object UsageRecommendationRepoDefinition : (Scope, ParametersHolder) -> UsageRecommendationRepoImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): UsageRecommendationRepoImpl {
        return UsageRecommendationRepoImpl(scope.get<RecommendationSettingsDao>())
    }
}
