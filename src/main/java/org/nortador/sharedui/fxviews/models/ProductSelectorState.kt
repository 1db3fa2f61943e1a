/*
 * Holds the current product choice, if any, and the callbacks for changing and confirming it.
 */
package org.nortador.sharedui.fxviews.models

import org.nortador.sharedui.fxviews.product_selector.ProductType

data class ProductSelectorState(
    val selectedProductType: ProductType? = null,
    val onProductChanged: (ProductType) -> Unit,
    val onConfirm: () -> Unit
)
