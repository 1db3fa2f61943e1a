package org.nortador.sharedui.viewmodels.usecases

import org.nortador.sharedui.fxviews.product_selector.ProductType

/**
 * invoke lacks the operator modifier, so callers must write invoke(productType) explicitly.
 */
interface UpdateProductType {

    /** Updates the product type selected by the user */
    fun invoke(productType: ProductType)
}
