/*
 * Supplies Koin with a UsageRecommendationUseCaseImpl backed by the UsageRecommendationRepo from
 * the scope, and because it asks for the interface type, whichever implementation is bound to it
 * gets injected.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.recommendations.UsageRecommendationRepo
import org.nortador.desktopapp.view.javafx.adapters.UsageRecommendationUseCaseImpl

internal object UsageRecommendationUseCaseDefinition : (Scope, ParametersHolder) -> UsageRecommendationUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): UsageRecommendationUseCaseImpl {
        return UsageRecommendationUseCaseImpl(scope.get<UsageRecommendationRepo>())
    }
}
