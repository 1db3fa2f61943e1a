/*
 * Shows a timer's time text beside play/pause, minimize and close buttons, and passes button
 * clicks and escape presses to the TimerListener in timerListener. The buttons are built once in
 * init. After that, only setTimerState changes the label and the play/pause button, picking the
 * icon and text from the paused and finished flags. Each callback reads timerListener when it
 * fires, so the listener can be set or replaced after construction, and while it is null events
 * are dropped.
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
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class TimerPane : XioBarPane() {

    private val label: Label = Label()
    private val playPauseButton: ToolbarButton
    private val hideButton: ToolbarButton
    private val closeButton: ToolbarButton
    private val hBox = HBox()
    private val iconPlay = Image(ImageResources.icTimerPlay, 17.0, 17.0, true, true)
    private val iconPause = Image(ImageResources.icTimerPause, 15.0, 17.0, true, true)
    private val iconHide = Image(ImageResources.icTimerMinimize, 19.0, 20.0, true, true)
    private val iconClose = Image(ImageResources.icTimerClose, 17.0, 17.0, true, true)
    /**
     * Read at click time rather than captured when the buttons are built; while null, clicks and
     * escape presses do nothing.
     */
    var timerListener: TimerListener? = null

    init {
        // Starts with the pause icon and text, which is what setTimerState shows for a running
        // timer, until the first state is applied.
        playPauseButton = buildToolbarButton(Strings.TIMER_PAUSE, iconPause) {
            timerListener?.onTimerPlayPauseClicked()
        }
        hideButton = buildToolbarButton(Strings.TIMER_HIDE, iconHide) {
            timerListener?.onTimerMinimizeClicked()
        }
        closeButton = buildToolbarButton(Strings.TIMER_CANCEL, iconClose) {
            timerListener?.onTimerCloseClicked()
        }
        with(label) {
            styleClass.add("timer-time-label")
        }
        with(hBox) {
            children.addAll(label, playPauseButton, hideButton, closeButton)
        }
        // These anchors stretch the row to the pane's full height and inset it 18 on the left and
        // 12 on the right.
        AnchorPane.setTopAnchor(hBox, 0.0)
        AnchorPane.setBottomAnchor(hBox, 0.0)
        AnchorPane.setLeftAnchor(hBox, 18.0)
        AnchorPane.setRightAnchor(hBox, 12.0)
        hBox.alignment = Pos.CENTER
        children.add(hBox)
        prefHeight = 72.0

        onEscapeClick {
            timerListener?.onTimerEscapeClicked()
        }
    }

    fun setTimerState(timerViewState: TimerViewState) {
        timerViewState.time.let {
            // Any blank time, including text made only of whitespace, is replaced by a fixed run
            // of spaces, so the label is never given empty text.
            if (it.isBlank()) {
                // blank placeholder text when there is no time to show
                label.text = "        "
            } else {
                label.text = it
            }
        }
        playPauseButton.setImageResource(getPlayPauseIcon(timerViewState))
        playPauseButton.setText(getPlayPauseText(timerViewState))
    }

    /**
     * A timer counts as running only when it is neither paused nor finished. Running shows Pause
     * and any other case shows Play; for example, isPaused=false with isFinished=true gives Play.
     */
    private fun getPlayPauseText(timerViewState: TimerViewState) =
            if (!timerViewState.isPaused && !timerViewState.isFinished) {
                Strings.TIMER_PAUSE
            } else {
                Strings.TIMER_PLAY
            }

    /**
     * Uses the same condition as getPlayPauseText, so the icon and text stay matched; changing one
     * condition without the other would make them disagree.
     */
    private fun getPlayPauseIcon(timerViewState: TimerViewState) =
            if (!timerViewState.isPaused && !timerViewState.isFinished) {
                iconPause
            } else {
                iconPlay
            }

    /**
     * Every timer button gets the same preferred width of 50 and runs the given lambda when
     * clicked.
     */
    private fun buildToolbarButton(text: String, icon: Image, listener: () -> Unit): ToolbarButton = ToolbarButton(icon, text).apply {
        prefWidth = 50.0
        onClick {
            listener()
        }
    }

}
