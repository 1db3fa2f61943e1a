/*
 * Lists every product type in a fixed order, Solo then Nemo, and marks each as selected when it
 * equals the state's selected type, so at most one is marked.
 */
@file:JvmName("ProductSelectorKt")

package org.nortador.sharedui.fxviews.product_selector

import org.nortador.sharedui.fxviews.models.ProductSelectorState

internal fun availableProducts(productSelectorState: ProductSelectorState): List<SelectableProductType> {
    return listOf(
        SelectableProductType(
            ProductType.Solo,
            productSelectorState.selectedProductType == ProductType.Solo
        ),
        SelectableProductType(
            ProductType.Nemo,
            productSelectorState.selectedProductType == ProductType.Nemo
        )
    )
}
