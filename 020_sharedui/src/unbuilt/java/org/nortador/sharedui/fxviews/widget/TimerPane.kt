/*
 * Builds a timer bar: a time label followed by play/pause, hide and cancel toolbar buttons, laid
 * out in one centered row. Button clicks and an Escape press are forwarded to the optional
 * timerListener. The owner pushes each new timer snapshot through setTimerState, which rewrites
 * the label and swaps the play/pause button's icon and caption.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class TimerPane : XioBarPane() {
    /**
     * Set by the owner; while it is null, button clicks and Escape do nothing because each call
     * goes through a safe call.
     */
    var timerListener: TimerListener? = null

    private val label = Label()
    private val hBox = HBox()

    /**
     * All four images are loaded once at their display size, keeping aspect ratio and smoothing,
     * and ToolbarButton sizes its icon view from these dimensions.
     */
    private val iconPlay = Image(ImageResources.icTimerPlay, 17.0, 17.0, true, true)
    private val iconPause = Image(ImageResources.icTimerPause, 15.0, 17.0, true, true)
    private val iconHide = Image(ImageResources.icTimerMinimize, 19.0, 20.0, true, true)
    private val iconClose = Image(ImageResources.icTimerClose, 17.0, 17.0, true, true)

    /**
     * Starts as "Pause" with the pause icon until the first setTimerState call replaces both.
     */
    private val playPauseButton = buildToolbarButton("Pause", iconPause) {
        timerListener?.onTimerPlayPauseClicked()
    }
    private val hideButton = buildToolbarButton("Hide", iconHide) {
        timerListener?.onTimerMinimizeClicked()
    }
    private val closeButton = buildToolbarButton("Cancel", iconClose) {
        timerListener?.onTimerCloseClicked()
    }

    init {
        label.styleClass.add("timer-time-label")

        hBox.children.addAll(label, playPauseButton, hideButton, closeButton)

        // Together with the next three anchors, the row stretches to the full pane height, inset
        // 18 on the left and 12 on the right.
        AnchorPane.setTopAnchor(this.hBox, 0.0)
        AnchorPane.setBottomAnchor(this.hBox, 0.0)
        AnchorPane.setLeftAnchor(this.hBox, 18.0)
        AnchorPane.setRightAnchor(this.hBox, 12.0)
        hBox.alignment = Pos.CENTER

        children.add(hBox)

        this.prefHeight = 72.0

        onEscapeClick {
            timerListener?.onTimerEscapeClicked()
        }
    }

    fun setTimerState(timerViewState: TimerViewState) {
        // A blank time such as "" or "  " is shown as eight spaces, so the label never holds empty
        // text.
        label.text = timerViewState.time.ifBlank { "        " }

        playPauseButton.setImageResource(getPlayPauseIcon(timerViewState))
        // ToolbarButton.setText also recomputes the caption's bottom margin.
        playPauseButton.setText(getPlayPauseText(timerViewState))
    }

    private fun getPlayPauseText(timerViewState: TimerViewState): String {
        // Paused and finished both offer "Play"; only a running, unfinished timer shows "Pause".
        return if (timerViewState.isPaused || timerViewState.isFinished) "Play" else "Pause"
    }

    private fun getPlayPauseIcon(timerViewState: TimerViewState): Image {
        return if (timerViewState.isPaused || timerViewState.isFinished) iconPlay else iconPause
    }

    /**
     * Every timer button gets a preferred width of 50, overriding the 72 that ToolbarButton sets
     * for itself.
     */
    private fun buildToolbarButton(text: String, icon: Image, listener: () -> Unit): ToolbarButton =
        ToolbarButton(icon, text)
            .also { it.prefWidth = 50.0 }
            .also { it.onClick(listener) }
}
