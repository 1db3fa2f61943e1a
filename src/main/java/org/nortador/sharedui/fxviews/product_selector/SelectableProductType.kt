/*
 * Pairs a product type with whether its row appears checked.
 */
package org.nortador.sharedui.fxviews.product_selector

data class SelectableProductType(
    val productType: ProductType,
    val isSelected: Boolean = false
)
