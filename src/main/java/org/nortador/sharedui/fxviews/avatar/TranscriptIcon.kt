/*
 * Shows a status image: the warning image for WARNING and FAILURE, the success image for SUCCESS.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.res.ImageResources

class TranscriptIcon: ImageView() {

    init {
        prefWidth(32.0)
        prefHeight(32.0)
        isPreserveRatio = true
        isCache = true
    }

    /**
     * Each image is loaded once, on the first setType that needs it, scaled with its ratio kept
     * and with smooth filtering.
     */
    private val warningIcon by lazy {
        Image(ImageResources.icTranscriptWarning, 25.0, 22.0, true, true)
    }

    private val successIcon by lazy {
        Image(ImageResources.icTranscriptSuccess, 24.0, 24.0, true, true)
    }

    fun setType(iconType: IconType) {
        image = when(iconType) {
            IconType.WARNING -> warningIcon
            IconType.FAILURE -> warningIcon
            IconType.SUCCESS -> successIcon
        }
    }
}
