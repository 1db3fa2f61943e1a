/*
 * Builds a timer toolbar row: a time label followed by play/pause, minimize and cancel buttons,
 * laid out in an anchored HBox. Button clicks and Escape are forwarded to the optional
 * timerListener, so they do nothing while it is null. After construction, only setTimerState
 * changes the view: it replaces the label text and swaps the play/pause button's icon and caption
 * together, using the same paused-or-finished test for both.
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
    private val label = Label()
    private val hBox = HBox()
    /**
     * Each icon is scaled to its companion width and height, with the aspect ratio preserved and
     * smooth filtering on.
     */
    private val iconPlay = Image(ImageResources.icTimerPlay, PLAY_SIZE_WIDTH.toDouble(), PLAY_SIZE_HEIGHT.toDouble(),
        true, true)
    private val iconPause = Image(ImageResources.icTimerPause, PAUSE_SIZE_WIDTH.toDouble(), PAUSE_SIZE_HEIGHT.toDouble(),
        true, true)
    private val iconHide = Image(ImageResources.icTimerMinimize, HIDE_SIZE_WIDTH.toDouble(), HIDE_SIZE_HEIGHT.toDouble(),
        true, true)
    private val iconClose = Image(ImageResources.icTimerClose, CLOSE_SIZE_WIDTH.toDouble(), CLOSE_SIZE_HEIGHT.toDouble(),
        true, true)

    /**
     * The button starts out showing pause, until setTimerState is called. The lambda reads
     * timerListener when clicked, so a listener assigned after construction still receives clicks.
     */
    private val playPauseButton = buildToolbarButton(Strings.TIMER_PAUSE, iconPause) {
        timerListener?.onTimerPlayPauseClicked()
    }

    private val hideButton = buildToolbarButton(Strings.TIMER_HIDE, iconHide) {
        timerListener?.onTimerMinimizeClicked()
    }

    private val closeButton = buildToolbarButton(Strings.TIMER_CANCEL, iconClose) {
        timerListener?.onTimerCloseClicked()
    }

    var timerListener: TimerListener? = null

    init {
        label.styleClass.add("timer-time-label")
        hBox.children.addAll(label, playPauseButton, hideButton, closeButton)

        // The top and bottom anchors at 0 stretch the row to the full pane height, while the left
        // (18) and right (12) insets pad it horizontally.
        AnchorPane.setTopAnchor(hBox, 0.0)
        AnchorPane.setBottomAnchor(hBox, 0.0)
        AnchorPane.setLeftAnchor(hBox, 18.0)
        AnchorPane.setRightAnchor(hBox, 12.0)
        hBox.alignment = Pos.CENTER

        children.add(hBox)
        prefHeight = PREF_PANEL_HEIGHT

        onEscapeClick { timerListener?.onTimerEscapeClicked() }
    }

    fun setTimerState(timerViewState: TimerViewState) {
        val time = timerViewState.time
        label.text = when {
            // A null or blank time shows eight spaces rather than empty text, so the label still
            // occupies width.
            time.isNullOrBlank() -> "        "
            else -> time
        }

        playPauseButton.setImageResource(getPlayPauseIcon(timerViewState))
        playPauseButton.text = getPlayPauseText(timerViewState)
    }

    private fun getPlayPauseText(timerViewState: TimerViewState) = when {
        // A finished timer offers play, just like a paused one: isPaused false with isFinished
        // true gives TIMER_PLAY.
        timerViewState.isPaused || timerViewState.isFinished -> Strings.TIMER_PLAY
        else -> Strings.TIMER_PAUSE
    }

    private fun getPlayPauseIcon(timerViewState: TimerViewState) = when {
        timerViewState.isPaused || timerViewState.isFinished -> iconPlay
        else -> iconPause
    }

    private fun buildToolbarButton(
        text: String,
        icon: Image,
        listener: () -> Unit
    ) = ToolbarButton(icon, text).apply {
        // Sets only the preferred width to 50, so minWidth keeps its default.
        prefWidth = ITEM_MIN_WIDTH
        onClick {
            listener()
        }
    }

    companion object {
        private const val PLAY_SIZE_WIDTH = 17
        private const val PLAY_SIZE_HEIGHT = 17
        private const val PAUSE_SIZE_WIDTH = 15
        private const val PAUSE_SIZE_HEIGHT = 17
        private const val HIDE_SIZE_WIDTH = 19
        private const val HIDE_SIZE_HEIGHT = 20
        private const val CLOSE_SIZE_WIDTH = 17
        private const val CLOSE_SIZE_HEIGHT = 17
        private const val PREF_PANEL_HEIGHT = 72.0
        private const val ITEM_MIN_WIDTH = 50.0
    }
}
