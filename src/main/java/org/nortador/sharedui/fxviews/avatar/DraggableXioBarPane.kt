package org.nortador.sharedui.fxviews.avatar

import javafx.scene.layout.AnchorPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A bar the user can drag: each drag reports where the top-left corner of its window should go,
 * keeping the grab point under the pointer. Moving the window is left to the owner.
 */
open class DraggableXioBarPane(private val viewModelScope: CoroutineScope) : AnchorPane() {
    private val _dragTargetPosition = MutableSharedFlow<Pair<Double, Double>>()
    val dragTargetPosition: SharedFlow<Pair<Double, Double>> = _dragTargetPosition.asSharedFlow()

    private var grabX = 0.0
    private var grabY = 0.0

    init {
        setOnMousePressed { event ->
            val window = scene?.window ?: return@setOnMousePressed
            grabX = event.screenX - window.x
            grabY = event.screenY - window.y
        }
        setOnMouseDragged { event ->
            val target = (event.screenX - grabX) to (event.screenY - grabY)
            viewModelScope.launch { _dragTargetPosition.emit(target) }
        }
    }
}
