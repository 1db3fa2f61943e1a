/*
 * Shows the user's spoken text as one ellipsized line beside a fixed 40-pixel avatar in a
 * 72-pixel-high row.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import org.nortador.sharedui.res.ImageResources

class UserTranscript(private val screenWidthProvider: () -> Double) : AnchorPane() {
    private val transcript = Label().apply {
        textOverrun = OverrunStyle.ELLIPSIS
        isWrapText = false
    }
    private val userAvatar = ImageView(Image(ImageResources.icTeacher, 40.0, 40.0, true, true)).apply {
        fitHeight = 40.0
        fitWidth = 40.0
        isPreserveRatio = true
        isCache = true
    }

    init {
        setTopAnchor(userAvatar, 16.0)
        setLeftAnchor(userAvatar, 16.0)
        setBottomAnchor(userAvatar, 16.0)

        setTopAnchor(transcript, 0.0)
        setBottomAnchor(transcript, 0.0)
        // 72 is the avatar's 16 inset plus its 40 width plus a 16 gap.
        setLeftAnchor(transcript, 72.0)
        setRightAnchor(transcript, 32.0)

        prefHeight = 72.0
        styleClass += "xioball-default"

        children.addAll(transcript, userAvatar)
    }

    fun setUserTranscript(text: String) {
        // The width is read from the provider on every call, so a screen width of 1000 caps the
        // label at 900 and longer text ends in an ellipsis.
        transcript.maxWidth = screenWidthProvider() * TRANSCRIPT_WIDTH_FRACTION
        transcript.text = text
    }

    private companion object {
        const val TRANSCRIPT_WIDTH_FRACTION = 0.9
    }
}
