package org.nortador.desktopapp.view.javafx.adapters

import javafx.stage.Stage
import javafx.scene.Scene

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.nortador.sharedui.fxviews.product_selector.ProductSelector
import org.nortador.sharedui.viewmodels.ProductSelectorViewModel
import org.nortador.sharedui.viewmodels.usecases.ShowProductSelector

class ShowProductSelectorImpl(
    private val viewModel: ProductSelectorViewModel,
    private val coroutineScope: CoroutineScope
) : ShowProductSelector {
    override fun invoke() {
        val stage = Stage()
        stage.isResizable = false
        stage.title = "Product Selection"
        // The first view is drawn from the current state before collecting starts.
        val scene = Scene(ProductSelector(viewModel.viewState.value), 680.0, 400.0)
        val resource = ShowProductSelectorImpl::class.java.getResource("/styles/solo.css")
        scene.stylesheets.add(resource?.toExternalForm())
        stage.scene = scene
        stage.show()

        // Rebuild the view whenever the state changes
        val job = coroutineScope.launch {
            // Swapping the root of a shown scene must happen on the FX thread, so coroutineScope
            // has to dispatch there. Collection keeps going until the stage is hidden or that
            // scope is cancelled.
            viewModel.viewState.collect {
                stage.scene.root = ProductSelector(it)
            }
        }
        stage.setOnHidden { job.cancel() }
    }
}
