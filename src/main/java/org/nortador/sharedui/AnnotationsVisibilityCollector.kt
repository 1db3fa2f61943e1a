package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.viewmodels.AnnotationsState

/**
 * A `FlowCollector` that reacts to changes in the annotations visibility state.
 *
 * It shows or hides the annotations overlay based on the visibility of the `AnnotationsState`.
 *
 * @param app An instance of `SoloDesktopApplicationBase` used to control the annotations overlay.
 */
internal class AnnotationsVisibilityCollector(private val app: SoloDesktopApplicationBase) :
    FlowCollector<AnnotationsState> {

    /**
     * Emits a new [AnnotationsState], collecting the visibility state.
     *
     * @param value The current [AnnotationsState], which contains the visibility flag.
     */
    override suspend fun emit(value: AnnotationsState) {
        // Every emission acts directly, so a repeated visible state calls showAnnotations again;
        // nothing here compares against the previous value.
        if (value.visible) {
            app.showAnnotations()
        } else {
            app.hideAnnotations()
        }
    }
}
