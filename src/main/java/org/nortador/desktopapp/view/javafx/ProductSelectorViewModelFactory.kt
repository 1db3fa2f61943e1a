/*
 * Creates a ProductSelectorViewModel whose initial selection comes from the product type currently
 * held by ProductTypeHandler, together with an UpdateProductType use case and the viewModelScope
 * coroutine scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.storage.ProductType
import org.nortador.sharedui.viewmodels.ProductSelectorViewModel
import org.nortador.sharedui.viewmodels.usecases.UpdateProductType

private object ProductSelectorViewModelFactory : (Scope, ParametersHolder) -> ProductSelectorViewModel {
    override fun invoke(koin: Scope, params: ParametersHolder): ProductSelectorViewModel {
        val handler = koin.get<ProductTypeHandler>()

        // The current value is read once at construction, and the storage enum is translated into
        // the selector's enum of the same name. Because this when is an expression with no else,
        // any new storage constant breaks compilation until it is mapped.
        val preselectedValue = when (handler.productState.value) {
            ProductType.SOLO -> org.nortador.sharedui.fxviews.product_selector.ProductType.Solo
            ProductType.NEMO -> org.nortador.sharedui.fxviews.product_selector.ProductType.Nemo
            // UNDEFINED yields null, so the view model receives no preselected value.
            ProductType.UNDEFINED -> null
        }
        val useCase: UpdateProductType = koin.get()
        return ProductSelectorViewModel(preselectedValue, useCase, koin.get(named("viewModelScope")))
    }
}
