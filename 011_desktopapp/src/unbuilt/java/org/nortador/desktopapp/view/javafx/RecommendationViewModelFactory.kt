/*
 * Builds a RecommendationViewModel from two dependencies: the usage recommendation use case,
 * resolved by type from the Koin scope, and a coroutine scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

private object RecommendationViewModelFactory : (Scope, ParametersHolder) -> RecommendationViewModel {
    override fun invoke(koin: Scope, params: ParametersHolder): RecommendationViewModel {
        val uruc: UsageRecommendationUseCase = koin.get()
        // The coroutine scope is fetched by the viewModelScope qualifier rather than by type
        // alone.
        return RecommendationViewModel(uruc, koin.get(named("viewModelScope")))
    }
}
