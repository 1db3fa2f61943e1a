/*
 * Holds the selected product type in a state flow seeded from persisted config and spreads later
 * changes. update() sets the flow, and a collector started at construction handles each later
 * value in order: it saves the value, calls stateHandler.switch(), then sends a
 * product-type-change action to the browser agent.
 */
package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildProductTypeChangeAction
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault

class ProductTypeHandler(
    private val stateHandler: StateHandler,
    private val persistentConfigDao: PersistentConfigDao,
    private val internalBrowserAgent: InternalBrowserAgent
) {
    private val _productTypeFlow: MutableStateFlow<ProductType> = MutableStateFlow(persistentConfigDao.get().productType.getOrDefault())
    val productState: StateFlow<ProductType> = _productTypeFlow.asStateFlow()
    /**
     * Only the collector coroutine reads or writes this flag, and it sets it on the first value
     * the collector receives.
     */
    private var notFirst = false

    init {
        CoroutineScope(Dispatchers.Default).launch {
            onFlowUpdates()
        }
    }

    fun update(newProductMode: ProductType) {
        // A StateFlow ignores a value equal to the current one, so repeating the same type saves
        // and switches nothing. Quick successive updates may reach the collector as only the
        // latest value.
        _productTypeFlow.update { newProductMode }
    }

    private suspend fun onFlowUpdates() {
        _productTypeFlow.collect { productType ->
            // The first emission is the stored initial value; only later changes are persisted and propagated.
            if (notFirst) {
                persistentConfigDao.updateProductType(productType)
                stateHandler.switch()
                internalBrowserAgent.handleInternalAction(buildProductTypeChangeAction(productType))
            } else {
                notFirst = true
            }
        }
    }
}
