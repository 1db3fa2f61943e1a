/*
 * A closed set of products; each one carries the display name and the image resource shown in its
 * selector row.
 */
package org.nortador.sharedui.fxviews.product_selector

import org.nortador.sharedui.res.ImageResources

sealed class ProductType(
    val name: String,
    val image: String
) {
    data object Solo : ProductType("Nortador Origin", ImageResources.productSelectorSolo)

    data object Nemo : ProductType("Promethean with Nortador", ImageResources.productSelectorNemo)
}
