/*
 * Maps the UI's ProductType choice, Nemo or Solo, onto the storage ProductType and persists it
 * through PersistentConfigDao. Because the when is used as a value, it must cover every UI case,
 * so an unmapped new type fails to compile.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.sharedui.fxviews.product_selector.ProductType
import org.nortador.sharedui.viewmodels.usecases.UpdateProductType

class UpdateProductTypeImpl(private val dao: PersistentConfigDao) : UpdateProductType {
    override fun invoke(productType: ProductType) {
        val type = when (productType) {
            ProductType.Nemo -> org.nortador.desktopapp.storage.ProductType.NEMO
            ProductType.Solo -> org.nortador.desktopapp.storage.ProductType.SOLO
        }

        dao.updateProductType(type)
    }
}
