/*
 * Gives Koin a RecommendationViewModel made from the UsageRecommendationUseCase and the
 * CoroutineScope registered as "viewModelScope", both looked up in the scope passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.RecommendationViewModel
import org.nortador.sharedui.viewmodels.usecases.UsageRecommendationUseCase

internal object RecommendationViewModelFactory :
    Function2<Scope, ParametersHolder, RecommendationViewModel> {
    override fun invoke(scope: Scope, params: ParametersHolder): RecommendationViewModel {
        // Each call resolves both dependencies and returns a new view model.
        return RecommendationViewModel(
            scope.get<UsageRecommendationUseCase>(),
            scope.get<CoroutineScope>(qualifier = named("viewModelScope"))
        )
    }

}
