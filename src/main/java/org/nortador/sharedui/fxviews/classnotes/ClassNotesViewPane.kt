package org.nortador.sharedui.fxviews.classnotes

import javafx.scene.layout.AnchorPane
import org.nortador.sharedui.fxviews.avatar.Transcript
import org.nortador.sharedui.fxviews.utils.SoloMeasurable
import org.nortador.sharedui.fxviews.utils.calculateHeight
import org.nortador.sharedui.fxviews.utils.calculateWidth

/**
 * The class-notes bar: shown while notes transcription is on, with the text heard so far
 * (the last line). Reports its size to [onResizeRequest] and its height to [onContainerHeightChange].
 */
class ClassNotesViewPane(
    private val onResizeRequest: (Double, Double) -> Unit,
    private val onContainerHeightChange: (Double) -> Unit
) : AnchorPane(), SoloMeasurable {
    private val transcript = Transcript().apply { setSingleLine(true) }

    init {
        setTopAnchor(transcript, 16.0)
        setRightAnchor(transcript, 16.0)
        children += transcript
        isVisible = false
    }

    override val calculatedWidth: Double
        get() = if (isVisible) transcript.calculateWidth() + 16.0 else 0.0
    override val calculatedHeight: Double
        get() = if (isVisible) transcript.calculateHeight(16.0) else 0.0

    fun setState(isEnabled: Boolean, text: String) {
        isVisible = isEnabled
        transcript.setText(text)
        layout()
        onContainerHeightChange(calculatedHeight)
        onResizeRequest(calculatedWidth, calculatedHeight)
    }
}
