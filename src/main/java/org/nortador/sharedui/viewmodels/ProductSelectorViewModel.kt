package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.nortador.sharedui.fxviews.models.ProductSelectorState
import org.nortador.sharedui.fxviews.product_selector.ProductType
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.UpdateProductType

class ProductSelectorViewModel(
    preSelectedProductType: ProductType?,
    updateProductType: UpdateProductType,
    viewModelScope: CoroutineScope
) : BaseViewModelImpl(viewModelScope) {
    /**
     * Any user choice clears the preselection, so the preselection lasts only until the first
     * pick.
     */
    private val onProductChanged = { productType: ProductType ->
        preselectedProductTypeFlow.value = null
        selectedProductTypeFlow.value = productType
    }
    /**
     * Requires a product to have been preselected or picked first; the !! throws if the selection
     * is still null.
     */
    private val onConfirm: () -> Unit = {
        updateProductType.invoke(selectedProductTypeFlow.value!!)
    }

    /**
     * The lambdas above read these fields only when invoked, which happens after construction, so
     * declaring the fields later works.
     */
    private val preselectedProductTypeFlow =
        MutableStateFlow<ProductType?>(preSelectedProductType)
    private val selectedProductTypeFlow =
        MutableStateFlow<ProductType?>(preSelectedProductType)

    private val _viewState =
        MutableStateFlow(ProductSelectorState(
            onProductChanged = onProductChanged,
            onConfirm = onConfirm
        ))
    val viewState: StateFlow<ProductSelectorState> = _viewState.asStateFlow()

    init {
        // Rebuild the view state whenever the selected product changes
        viewModelScope.launch {
            // The current value is collected first, then each new selection. StateFlow skips
            // repeats of an equal value, so re-picking the same product does not rebuild the
            // state.
            selectedProductTypeFlow.collect { selected ->
                _viewState.value = ProductSelectorState(selected, onProductChanged, onConfirm)
            }
        }
    }
}
